// Stand-in for Android's PDF renderer (its native part does not run under Robolectric): shadows of
// PdfRenderer and PdfRenderer.Page backed by Apache PDFBox, registered in robolectric.properties.
package host

import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.image.BufferedImage
import java.io.FileInputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import kotlin.math.roundToInt

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    private lateinit var real: PdfRenderer
    internal lateinit var document: PDDocument

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        // The descriptor stays the caller's to close, so the stream over it is not closed.
        document = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation
    fun getPageCount(): Int = document.numberOfPages

    @Implementation
    fun openPage(index: Int): PdfRenderer.Page {
        // Any number of pages may be open at once here, unlike Android, which throws
        // IllegalStateException when a page is opened before the last is closed.
        require(index in 0 until document.numberOfPages) { "Invalid page index" }
        return Shadow.newInstance(PdfRenderer.Page::class.java, arrayOf(PdfRenderer::class.java, Int::class.javaPrimitiveType), arrayOf(real, index))
    }

    @Implementation
    fun close() = document.close()
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    private lateinit var renderer: ShadowPdfRenderer
    private var index = 0

    @Implementation
    fun __constructor__(owner: PdfRenderer, index: Int) {
        renderer = Shadow.extract(owner)
        this.index = index
    }

    /** Page size in points, as Android gives it. */
    @Implementation
    fun getWidth(): Int = renderer.document.getPage(index).cropBox.width.roundToInt()

    @Implementation
    fun getHeight(): Int = renderer.document.getPage(index).cropBox.height.roundToInt()

    /** Draws the page scaled to the whole bitmap over what the bitmap holds; areas the page leaves empty stay as they were. */
    @Implementation
    fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        val w = destination.width
        val h = destination.height
        // The clip, transform and render mode are ignored, whereas Android applies the clip and
        // matrix and rejects invalid render modes.
        val page = PDFRenderer(renderer.document).renderImage(index, w.toFloat() / getWidth(), ImageType.ARGB)
        val canvas = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val pixels = IntArray(w * h)
        destination.getPixels(pixels, 0, w, 0, 0, w, h)
        canvas.setRGB(0, 0, w, h, pixels, 0, w)
        canvas.createGraphics().apply { drawImage(page, 0, 0, w, h, null); dispose() }
        canvas.getRGB(0, 0, w, h, pixels, 0, w)
        destination.setPixels(pixels, 0, w, 0, 0, w, h)
    }

    @Implementation
    fun close() {}
}
