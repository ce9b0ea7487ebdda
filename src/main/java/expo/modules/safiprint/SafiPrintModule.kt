/*
 * Exposes an Expo module that previews and prints label PDFs kept under the app cache's
 * safi-labels directory. Every entry point first calls context(), which rejects a missing context
 * or a different package name. open hands the file to the system print dialog through
 * LabelPrintAdapter. It stores the returned job id in private shared preferences, keyed by a
 * caller-supplied UUID, and status, cancel and forget look that id up again. The replies from open
 * and status always set physicalPrintVerified to false.
 */
package expo.modules.safiprint

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.print.PrintAttributes
import android.print.PrintJobId
import android.print.PrintJobInfo
import android.print.PrintManager
import android.util.Base64

import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File
import java.io.FileOutputStream
import java.util.UUID

import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class SafiPrintModule : Module() {
  /**
   * The scope is shared with every adapter's writes, and SupervisorJob keeps one failed copy from
   * cancelling the scope for later jobs.
   */
  internal val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  private fun context(): Context {
    val context = appContext.reactContext ?: throw CodedException("PRINT_CONTEXT_UNAVAILABLE")
    if (context.packageName != "com.example.businessapp.bazaardev") throw CodedException("PRINT_DEV_BUSINESS_IDENTITY_REQUIRED")
    return context
  }
  /**
   * Parsing and reprinting the UUID maps upper- and lower-case spellings to one preferences key;
   * anything that is not a UUID is rejected.
   */
  private fun reference(value: String): String = try { UUID.fromString(value).toString() } catch (_: Exception) { throw CodedException("PRINT_JOB_REFERENCE_INVALID") }
  // Stores a parcelled PrintJobId as Base64, tagged with a format prefix.
  private fun savedJobId(id: PrintJobId): String {
    val parcel = Parcel.obtain()
    try { id.writeToParcel(parcel, 0); return "P1:" + Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP) } finally { parcel.recycle() }
  }
  private fun restoreJobId(value: String?): PrintJobId? {
    // The prefix and the 2048-character limit are checked before decoding, and any decode or
    // unmarshal error yields null, which callers treat as an unknown job.
    if (value == null || !value.startsWith("P1:") || value.length > 2048) return null
    val parcel = Parcel.obtain()
    // setDataPosition(0) rewinds after unmarshall so createFromParcel reads from the start.
    return try { val bytes = Base64.decode(value.substring(3), Base64.NO_WRAP); parcel.unmarshall(bytes, 0, bytes.size); parcel.setDataPosition(0); PrintJobId.CREATOR.createFromParcel(parcel) } catch (_: Exception) { null } finally { parcel.recycle() }
  }

  override fun definition() = ModuleDefinition {
    Name("SAFIBusinessPrint")

    AsyncFunction("preview") { file: String, page: Int ->
      val context = context()
      val uri = Uri.parse(file)
      // canonicalFile resolves ".." and symlinks so the prefix test compares real paths, and the
      // appended separator keeps a sibling such as safi-labels2 out.
      val source = File(uri.path ?: "").canonicalFile
      val root = File(context.cacheDir, "safi-labels").canonicalFile
      if (uri.scheme != "file" || !uri.authority.isNullOrEmpty() || !source.path.startsWith(root.path + File.separator) || !source.isFile || source.length() !in 1..(12L * 1024L * 1024L)) throw CodedException("PRINT_PRIVATE_LOCAL_PDF_REQUIRED")
      val target = File(root, "${UUID.randomUUID()}.png")
      val descriptor = ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY)
      descriptor.use { pfd -> PdfRenderer(pfd).use { renderer ->
        if (page !in 0 until renderer.pageCount || renderer.pageCount > 200) throw CodedException("PDF_PREVIEW_PAGE_INVALID")
        renderer.openPage(page).use { source ->
          val ratio = 1600.0 / maxOf(source.width, source.height)
          val bitmap = Bitmap.createBitmap((source.width * ratio).roundToInt().coerceAtLeast(1), (source.height * ratio).roundToInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
          // The white fill makes areas the page leaves unpainted come out white in the PNG, and
          // the finally block frees the pixels even if compress throws.
          try { bitmap.eraseColor(Color.WHITE); source.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY); FileOutputStream(target).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) } } finally { bitmap.recycle() }
        }
      } }
      // Each call writes a new UUID-named PNG beside the source PDFs and returns it as a file URI.
      mapOf("uri" to Uri.fromFile(target).toString(), "page" to page)
    }

    AsyncFunction("open") { file: String, reference: String, pdfWidthMillimeters: Double, pdfHeightMillimeters: Double, pageCount: Int ->
      val context = context()
      val reference = reference(reference)
      if (!pdfWidthMillimeters.isFinite() || !pdfHeightMillimeters.isFinite() || pdfWidthMillimeters !in 20.0..500.0 || pdfHeightMillimeters !in 20.0..1000.0 || pageCount !in 1..200) throw CodedException("PRINT_PAGE_GEOMETRY_INVALID")
      val uri = Uri.parse(file)
      val source = File(uri.path ?: "").canonicalFile
      val root = File(context.cacheDir, "safi-labels").canonicalFile
      if (uri.scheme != "file" || !uri.authority.isNullOrEmpty() || !source.path.startsWith(root.path + File.separator) || !source.isFile || source.length() !in 1..(12L * 1024L * 1024L)) throw CodedException("PRINT_PRIVATE_LOCAL_PDF_REQUIRED")
      // A short read or any first five bytes other than the PDF header rejects the file.
      source.inputStream().use { stream -> val header = ByteArray(5); if (stream.read(header) != 5 || header.toString(Charsets.US_ASCII) != "%PDF-") throw CodedException("PRINT_PDF_HEADER_INVALID") }
      val activity = appContext.currentActivity ?: throw CodedException("PRINT_FOREGROUND_ACTIVITY_REQUIRED")
      val printManager = activity.getSystemService(Context.PRINT_SERVICE) as? PrintManager ?: throw CodedException("SYSTEM_PRINT_SERVICE_UNAVAILABLE")
      val preferences = context.getSharedPreferences("safi_private_print_jobs", Context.MODE_PRIVATE)
      // A reference that is already stored returns the opened state without showing a second
      // dialog, so retrying open with the same reference is harmless.
      if (preferences.getString(reference, null) != null) return@AsyncFunction mapOf("reference" to reference, "state" to "PRINT_DIALOG_OPENED", "physicalPrintVerified" to false)
      // At most 16 references can be stored; forget frees a slot.
      if (preferences.all.size >= 16) throw CodedException("PRINT_REFERENCE_CACHE_FULL_FORGET_OLD_JOB_OR_EXPORT_PDF")
      val widthInches = pdfWidthMillimeters / 25.4
      val heightInches = pdfHeightMillimeters / 25.4
      // Millimetres are converted to mils, so 100 mm becomes 3.937 in and then 3937. The same
      // values set the media size and go to the adapter, so onLayout succeeds only while the user
      // keeps this size.
      val width = (widthInches * 1000).roundToInt()
      val height = (heightInches * 1000).roundToInt()
      val attributes = PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize("SAFI_EXACT_PDF", "SAFI actual size", width, height)).setMinMargins(PrintAttributes.Margins.NO_MARGINS).setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME).build()
      val job = printManager.print("SAFI labels", LabelPrintAdapter(width, height, pageCount, this@SafiPrintModule, source), attributes)
      val jobId = job.id ?: throw CodedException("PRINT_RESULT_UNKNOWN_CHECK_SYSTEM_DO_NOT_REOPEN_AUTOMATICALLY")
      // commit writes synchronously and returns false on failure. Because the dialog is already
      // open at that point, a failure is reported as an unknown result, not as success.
      val saved = preferences.edit().putString(reference, savedJobId(jobId)).commit()
      if (!saved) throw CodedException("PRINT_RESULT_UNKNOWN_CHECK_SYSTEM_DO_NOT_REOPEN_AUTOMATICALLY")
      mapOf("reference" to reference, "state" to "PRINT_DIALOG_OPENED", "physicalPrintVerified" to false)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("status") { reference: String ->
      val context = context()
      val reference = reference(reference)
      val id = restoreJobId(context.getSharedPreferences("safi_private_print_jobs", Context.MODE_PRIVATE).getString(reference, null))
      val printManager = context.getSystemService(Context.PRINT_SERVICE) as? PrintManager
      // The stored id is matched against the jobs the print manager currently lists, and that
      // job's state is mapped below.
      val info = id?.let { printManager?.printJobs?.firstOrNull { job -> job.id == it }?.info }
      val state = when (info?.state) {
        // A missing id or a job the manager no longer lists gives UNKNOWN.
        PrintJobInfo.STATE_CREATED -> "CREATED"; PrintJobInfo.STATE_QUEUED -> "QUEUED"; PrintJobInfo.STATE_STARTED -> "STARTED"; PrintJobInfo.STATE_BLOCKED -> "BLOCKED"; PrintJobInfo.STATE_COMPLETED -> "COMPLETED"; PrintJobInfo.STATE_FAILED -> "FAILED"; PrintJobInfo.STATE_CANCELED -> "CANCELLED"; else -> "UNKNOWN"
      }
      mapOf("reference" to reference, "state" to state, "physicalPrintVerified" to false)
    }

    AsyncFunction("cancel") { reference: String ->
      val context = context()
      val reference = reference(reference)
      val id = restoreJobId(context.getSharedPreferences("safi_private_print_jobs", Context.MODE_PRIVATE).getString(reference, null))
      val printManager = context.getSystemService(Context.PRINT_SERVICE) as? PrintManager
      // With no stored id or no matching listed job, nothing happens and nothing is returned.
      if (id != null) printManager?.printJobs?.firstOrNull { job -> job.id == id }?.cancel()
    }

    // Only the stored key is removed, and apply writes it asynchronously; the print job itself is
    // not cancelled.
    AsyncFunction("forget") { reference: String -> context().getSharedPreferences("safi_private_print_jobs", Context.MODE_PRIVATE).edit().remove(reference(reference)).apply() }

    // Cancelling the scope stops pending copies, whose loops then report cancellation or failure
    // to the framework.
    OnDestroy { ioScope.cancel() }
  }
}
