/*
 * Hands an already-built PDF file to the Android print framework without re-rendering it. onLayout
 * accepts a layout only when the chosen media size matches the expected width and height in mils,
 * to within one mil. onWrite then requires a range that covers every page. It copies the file's
 * bytes unchanged into the destination descriptor on the module's IO coroutine scope and checks
 * for cancellation between chunks.
 */
package expo.modules.safiprint

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo

import java.io.File
import java.io.FileOutputStream

import kotlin.math.abs

import kotlinx.coroutines.launch

internal class LabelPrintAdapter(
  private val width: Int,
  private val height: Int,
  private val pages: Int,
  private val module: SafiPrintModule,
  private val file: File,
) : PrintDocumentAdapter() {
  override fun onLayout(old: PrintAttributes?, fresh: PrintAttributes, signal: CancellationSignal, result: LayoutResultCallback, extras: Bundle?) {
    if (signal.isCanceled) { result.onLayoutCancelled(); return }
    val media = fresh.mediaSize
    // The one-mil tolerance absorbs rounding from the millimetre conversion, such as 50 mm giving
    // 1968.5 and then 1969 mils. The last argument reports a changed layout whenever the
    // attributes differ.
    if (media != null && abs(media.widthMils - width) <= 1 && abs(media.heightMils - height) <= 1) result.onLayoutFinished(PrintDocumentInfo.Builder("safi-labels.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(pages).build(), old != fresh)
    else result.onLayoutFailed("Select the exact PDF paper size; use PDF export if unavailable.")
  }

  override fun onWrite(ranges: Array<out PageRange>, destination: ParcelFileDescriptor, signal: CancellationSignal, result: WriteResultCallback) {
    // A range counts as whole when it starts at 0 and reaches the last index: with pages = 3, 0..2
    // passes and 1..2 fails. No subset can be produced because the bytes are copied verbatim.
    if (ranges.none { it == PageRange.ALL_PAGES || (it.start == 0 && it.end >= pages - 1) }) { result.onWriteFailed("Select all pages, or export the PDF to print a subset."); return }
    module.ioScope.launch {
      try {
        file.inputStream().use { input ->
          FileOutputStream(destination.fileDescriptor).use { output ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
              // Cancellation is checked before each 64 KiB chunk, and returning from launch still
              // closes both streams through use.
              if (signal.isCanceled) { result.onWriteCancelled(); return@launch }
              val read = input.read(buffer)
              if (read < 0) break
              output.write(buffer, 0, read)
            }
          }
        }
        result.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
      } catch (_: Exception) {
        // An exception raised after cancellation is reported as cancelled, not as failed.
        if (signal.isCanceled) result.onWriteCancelled() else result.onWriteFailed("PDF delivery failed; export and retry explicitly.")
      }
    }
  }
}
