/*
 * Drives the SAFIBusinessPrint Expo module through JsBridge against a two-page label PDF, written
 * with PDFBox into the cache's safi-labels dir. Tests cover preview rendering, which PDF URIs are
 * accepted, page geometry limits, spooling through Android's PrintManager, the persisted job
 * states and the cap on open references. The package-name test builds the module by hand with a
 * foreign context. The adapter test calls LabelPrintAdapter's callbacks directly.
 */
package expo.modules.safiprint

import android.app.Activity
import android.content.ContextWrapper
import android.net.Uri
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.exception.CodedException
import host.JsBridge
import host.PrintSpooler
import java.io.File
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SafiPrintModuleTest {
    private val bridge = JsBridge.start()
    private val app = RuntimeEnvironment.getApplication()
    private val labels = File(app.cacheDir, "safi-labels").apply { mkdirs() }
    /**
     * PDF points per millimetre, so 100 * mm is a 100 mm page edge.
     */
    private val mm = 72 / 25.4f

    /** A label PDF: page 0 is 100 x 50 mm with a black square near its lower left, page 1 is 50 x 80 mm. */
    private val pdf = File(labels, "labels.pdf").also { file ->
        PDDocument().use { doc ->
            val first = PDPage(PDRectangle(100 * mm, 50 * mm)).also { doc.addPage(it) }
            doc.addPage(PDPage(PDRectangle(50 * mm, 80 * mm)))
            // Coordinates are points from the lower-left corner, so the square spans 10 to 60 pt
            // each way.
            PDPageContentStream(doc, first).use { it.addRect(10f, 10f, 50f, 50f); it.fill() }
            doc.save(file)
        }
    }
    private val uri = "file://${pdf.path}"

    @After
    fun tearDown() = bridge.destroy()

    private fun print(method: String, vararg args: Any?) = bridge.call("SAFIBusinessPrint", method, *args)

    /**
     * Arguments are PDF URI, reference, label width and height in mm, and page count; the defaults
     * match page 0.
     */
    private fun open(reference: String, file: String = uri, width: Double = 100.0, height: Double = 50.0, pages: Double = 2.0) =
        print("open", file, reference, width, height, pages)

    private fun state(reference: String) = (print("status", reference).value as Map<*, *>)["state"]

    private fun printJobs() = app.getSystemService(PrintManager::class.java)!!.printJobs

    @Test
    fun previewRendersOnePageAsAWhitePng() {
        val first = print("preview", uri, 0.0).value as Map<*, *>
        assertEquals(0, first["page"])
        val image = ImageIO.read(File(Uri.parse(first["uri"] as String).path!!))
        // The long side is rendered at 1600 pixels: page 0 is landscape, so its width is 1600, and
        // page 1 is portrait, so its height is.
        assertEquals(1600, image.width)
        assertEquals(803, image.height)
        // At about 5.64 px per point (1600 / 283.5), the square covers x 56–339 and y 465–747 from
        // the top, so (150, 600) is black and (1500, 100) is white.
        assertEquals(0xFF000000.toInt(), image.getRGB(150, 600))
        assertEquals(0xFFFFFFFF.toInt(), image.getRGB(1500, 100))
        val last = ImageIO.read(File(Uri.parse((print("preview", uri, 1.0).value as Map<*, *>)["uri"] as String).path!!))
        assertEquals(1001, last.width)
        assertEquals(1600, last.height)
        assertEquals("PDF_PREVIEW_PAGE_INVALID", print("preview", uri, 2.0).code)
    }

    @Test
    fun previewAndOpenTakeOnlyAPrivateLocalPdf() {
        File(app.cacheDir, "safi-labels2").mkdirs()
        val sibling = pdf.copyTo(File(app.cacheDir, "safi-labels2/labels.pdf"))
        val outside = pdf.copyTo(File(app.cacheDir, "labels.pdf"))
        File(labels, "empty.pdf").createNewFile()
        File(labels, "plain.pdf").writeText("not a pdf")
        // Refused, in order: a content URI; a file URI with a host; a PDF directly in the cache
        // dir; one in safi-labels2, whose path text begins with the labels dir's; a path climbing
        // out with ..; an empty file; and a missing file. Each must fail both preview and open
        // with the same code.
        val refused = listOf("content://labels/labels.pdf", "file://host${pdf.path}", "file://${outside.path}", "file://${sibling.path}",
            "file://${labels.path}/../labels.pdf", "file://${labels.path}/empty.pdf", "file://${labels.path}/none.pdf")
        for (file in refused) {
            assertEquals(file, "PRINT_PRIVATE_LOCAL_PDF_REQUIRED", print("preview", file, 0.0).code)
            assertEquals(file, "PRINT_PRIVATE_LOCAL_PDF_REQUIRED", open(UUID.randomUUID().toString(), file).code)
        }
        // A private file that is present but does not start like a PDF gets its own code, and no
        // refusal leaves a print job.
        assertEquals("PRINT_PDF_HEADER_INVALID", open(UUID.randomUUID().toString(), "file://${labels.path}/plain.pdf").code)
        assertTrue(printJobs().isEmpty())
    }

    @Test
    fun openRefusesGeometryOutOfBounds() {
        // Each case is width, height and pages just past a tested limit: width 19.9 or 500.1 mm,
        // height 19.9 or 1000.1 mm, 0 or 201 pages, or a NaN width.
        for ((width, height, pages) in listOf(Triple(19.9, 50.0, 1.0), Triple(500.1, 50.0, 1.0), Triple(100.0, 19.9, 1.0), Triple(100.0, 1000.1, 1.0), Triple(100.0, 50.0, 0.0), Triple(100.0, 50.0, 201.0), Triple(Double.NaN, 50.0, 1.0))) {
            assertEquals("PRINT_PAGE_GEOMETRY_INVALID", open(UUID.randomUUID().toString(), width = width, height = height, pages = pages).code)
        }
    }

    @Test
    fun openSpoolsThePdfAtItsExactPaperSizeOncePerReference() {
        val reference = UUID.randomUUID().toString()
        // The reference is sent upper-case but answered lower-case, and status finds it under
        // either case.
        val opened = open(reference.uppercase()).value
        assertEquals(mapOf("reference" to reference, "state" to "PRINT_DIALOG_OPENED", "physicalPrintVerified" to false), opened)
        // A second open of the same reference returns the first answer and spools no second job,
        // as the single job below shows.
        assertEquals(opened, open(reference).value)
        val job = printJobs().single()
        // 100 mm is 3.937 in, i.e. 3937 mils; 50 mm is 1968.5 mils, rounded to 1969.
        assertEquals(3937, job.info.attributes.mediaSize!!.widthMils)
        assertEquals(1969, job.info.attributes.mediaSize!!.heightMils)
        // The spooled bytes equal the PDF's, so the file is handed over whole rather than
        // re-rendered.
        assertArrayEquals(pdf.readBytes(), PrintSpooler.spooled.values.single().readBytes())
        assertEquals("QUEUED", state(reference.uppercase()))
    }

    @Test
    fun statusFollowsTheJobUntilCancelledAndForgotten() {
        val reference = UUID.randomUUID().toString()
        assertEquals("UNKNOWN", state(reference))
        open(reference)
        assertEquals("QUEUED", state(reference))
        assertNull(print("cancel", reference).code)
        assertEquals("CANCELLED", state(reference))
        assertNull(print("forget", reference).code)
        assertEquals("UNKNOWN", state(reference))
        assertEquals("PRINT_JOB_REFERENCE_INVALID", print("forget", "not-a-uuid").code)
    }

    @Test
    fun aStoredJobIdWithoutItsPrefixOverlongOrNotBase64IsUnknown() {
        val stored = app.getSharedPreferences("safi_private_print_jobs", 0)
        // Stored values with no P1: prefix, a body of 2048 characters, or text that is not Base64
        // must read back as UNKNOWN rather than fail; commit writes before status reads.
        for (value in listOf("AAAA", "P1:" + "A".repeat(2048), "P1:not base64!")) {
            val reference = UUID.randomUUID().toString()
            stored.edit().putString(reference, value).commit()
            assertEquals(value, "UNKNOWN", state(reference))
        }
    }

    @Test
    fun atMostSixteenReferencesAreKeptUntilOneIsForgotten() {
        val references = List(16) { UUID.randomUUID().toString() }
        // Sixteen open references are accepted. The seventeenth is refused, and forgetting one of
        // the sixteen frees its slot.
        references.forEach { assertEquals("PRINT_DIALOG_OPENED", (open(it).value as Map<*, *>)["state"]) }
        val seventeenth = UUID.randomUUID().toString()
        assertEquals("PRINT_REFERENCE_CACHE_FULL_FORGET_OLD_JOB_OR_EXPORT_PDF", open(seventeenth).code)
        print("forget", references[0])
        assertNull(open(seventeenth).code)
    }

    @Test
    fun everyCallNeedsTheAppsOwnPackageName() {
        val module = SafiPrintModule()
        val other = object : ContextWrapper(app) { override fun getPackageName() = "com.example.other" }
        module.appContext = AppContext(other, Robolectric.buildActivity(Activity::class.java).setup().get())
        val reference = UUID.randomUUID().toString()
        val calls = mapOf("preview" to listOf(uri, 0.0), "open" to listOf(uri, reference, 100.0, 50.0, 2.0), "status" to listOf(reference), "cancel" to listOf(reference), "forget" to listOf(reference))
        for ((name, args) in calls) {
            // The function is called on the definition directly, so the CodedException is thrown
            // on this thread. A call that did not throw would leave null, and the cast would fail
            // the test.
            val refused = runCatching { module.definition().functions.getValue(name).call(args) }.exceptionOrNull() as CodedException
            assertEquals("PRINT_DEV_BUSINESS_IDENTITY_REQUIRED", refused.code)
        }
    }

    @Test
    fun labelPrintAdapterLaysOutOnlyTheExactSizeAndWritesTheWholePdf() {
        val adapter = LabelPrintAdapter(3937, 1969, 3, SafiPrintModule(), pdf)
        fun layout(width: Int, height: Int): String {
            var result = ""
            val attributes = PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize("L", "L", width, height)).build()
            adapter.onLayout(null, attributes, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
                override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) { result = "pages ${info.pageCount}" }
                override fun onLayoutFailed(error: CharSequence?) { result = "failed" }
            }, null)
            return result
        }
        // One mil off in each direction still lays out, reporting all three pages, while two mils
        // off in either dimension fails.
        assertEquals("pages 3", layout(3938, 1968))
        assertEquals("failed", layout(3939, 1969))
        assertEquals("failed", layout(3937, 1967))
        fun write(range: PageRange): String {
            val spool = File(app.cacheDir, "spool.pdf")
            val done = CountDownLatch(1)
            var result = ""
            ParcelFileDescriptor.open(spool, ParcelFileDescriptor.MODE_WRITE_ONLY or ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_TRUNCATE).use { fd ->
                adapter.onWrite(arrayOf(range), fd, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                    override fun onWriteFinished(pages: Array<out PageRange>) { result = if (spool.readBytes().contentEquals(pdf.readBytes())) "copied" else "changed"; done.countDown() }
                    override fun onWriteFailed(error: CharSequence?) { result = "failed"; done.countDown() }
                })
                // The latch lets the write report from any thread. After 10 seconds without a
                // callback the result stays empty and the assertion fails.
                done.await(10, TimeUnit.SECONDS)
            }
            return result
        }
        // PageRange(1, 2) leaves out page 0 and fails, while PageRange(0, 2) covers all three
        // pages the adapter was given and gets the PDF copied whole.
        assertEquals("failed", write(PageRange(1, 2)))
        assertEquals("copied", write(PageRange(0, 2)))
    }
}
