/*
 * Makes Android's PdfDocument and PdfRenderer run on Apache PDFBox. Pages written through
 * ShadowPdfDocument are kept as bitmaps at SCALE times their size in points. ShadowPdfPage reads
 * each page's size and pixels from the PDDocument that ShadowPdfRenderer loaded.
 */
package app.converter.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Matrix
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.awt.image.BufferedImage
import java.io.FileInputStream
import java.io.OutputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.rendering.ImageType
import org.apache.pdfbox.rendering.PDFRenderer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/*
 * Stand-in for the phone's PDF engine, which Robolectric lacks: shadows of PdfDocument and
 * PdfRenderer that hand on to Apache PDFBox, with only the members the app calls. Named in
 * robolectric.properties.
 */

private const val SCALE = 2f // a page's canvas draws on a bitmap at twice its size in points

private fun Bitmap.toAwt(): BufferedImage {
    val px = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }
    return BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB).apply { setRGB(0, 0, width, height, px, 0, width) }
}

/** PdfDocument: each page is drawn on a Bitmap, and writeTo puts each bitmap on a PDF page. */
@Implements(PdfDocument::class)
class ShadowPdfDocument {
    private val bitmaps = HashMap<PdfDocument.Page, Bitmap>()
    private val finished = ArrayList<Pair<PdfDocument.PageInfo, Bitmap>>()

    @Implementation
    protected fun __constructor__() {}

    @Implementation
    protected fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val bmp = Bitmap.createBitmap((info.pageWidth * SCALE).toInt(), (info.pageHeight * SCALE).toInt(), Bitmap.Config.ARGB_8888)
        bmp.eraseColor(Color.WHITE)
        val canvas = Canvas(bmp).apply { scale(SCALE, SCALE) }
        val page = ReflectionHelpers.callConstructor(PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas), ClassParameter.from(PdfDocument.PageInfo::class.java, info))
        bitmaps[page] = bmp
        return page
    }

    @Implementation
    protected fun finishPage(page: PdfDocument.Page) { finished += page.info to bitmaps.remove(page)!! }

    /**
     * Unlike Android, which keeps what the canvas drew as PDF content, each page here goes out as
     * one lossless image of its bitmap, so text and vector drawing become pixels.
     */
    @Implementation
    protected fun writeTo(out: OutputStream) {
        PDDocument().use { doc ->
            for ((info, bmp) in finished) {
                val page = PDPage(PDRectangle(info.pageWidth.toFloat(), info.pageHeight.toFloat()))
                doc.addPage(page)
                val img = LosslessFactory.createFromImage(doc, bmp.toAwt())
                PDPageContentStream(doc, page).use { it.drawImage(img, 0f, 0f, info.pageWidth.toFloat(), info.pageHeight.toFloat()) }
            }
            doc.save(out)
        }
    }

    @Implementation
    protected fun close() { finished.forEach { it.second.recycle() }; finished.clear() }
}

/** PdfRenderer: opens the descriptor's PDF with PDFBox. */
@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    @RealObject
    lateinit var real: PdfRenderer
    lateinit var doc: PDDocument

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        doc = Loader.loadPDF(FileInputStream(input.fileDescriptor).readBytes())
    }

    @Implementation
    protected fun getPageCount(): Int = doc.numberOfPages

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page = ReflectionHelpers.callConstructor(PdfRenderer.Page::class.java,
        ClassParameter.from(PdfRenderer::class.java, real), ClassParameter.from(Int::class.javaPrimitiveType, index))

    @Implementation
    protected fun close() = doc.close()
}

/** PdfRenderer.Page: size in points; render draws the page scaled to the whole bitmap. */
@Implements(PdfRenderer.Page::class)
class ShadowPdfPage {
    private lateinit var doc: PDDocument
    private lateinit var box: PDRectangle
    private var index = 0

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        doc = Shadow.extract<ShadowPdfRenderer>(renderer).doc
        box = doc.getPage(index).mediaBox
        this.index = index
    }

    @Implementation
    protected fun getWidth(): Int = box.width.toInt()

    @Implementation
    protected fun getHeight(): Int = box.height.toInt()

    /**
     * Unlike Android, this ignores clip, transform and mode, and it always stretches the page over
     * the whole bitmap.
     */
    @Implementation
    protected fun render(bitmap: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
        val img = bitmap.toAwt()
        // the page (transparent where it draws nothing) over what the bitmap holds
        val page = PDFRenderer(doc).renderImage(index, bitmap.width / box.width, ImageType.ARGB)
        img.createGraphics().apply { drawImage(page, 0, 0, bitmap.width, bitmap.height, null); dispose() }
        val px = IntArray(bitmap.width * bitmap.height)
        img.getRGB(0, 0, bitmap.width, bitmap.height, px, 0, bitmap.width)
        bitmap.setPixels(px, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    }

    @Implementation
    protected fun close() {}
}
