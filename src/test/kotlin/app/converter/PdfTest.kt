/*
 * Drives PDF jobs through MainViewModel: images to one PDF each, images joined in the on-screen
 * order and rotation, PDF pages to images, and a docx to an A4 page. Outputs are reopened with
 * PDFBox and page sizes are compared in whole points.
 */
package app.converter

import app.converter.Support.await
import app.converter.Support.uri
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.rendering.PDFRenderer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** PDF jobs through Media and Office, on the PDF engine stand-in. */
@RunWith(RobolectricTestRunner::class)
class PdfTest {
    private val vm = MainViewModel(Support.app())

    /**
     * Reads each page's media box as integer width to height and closes the document afterwards.
     */
    private fun sizes(out: OutFile) = Support.pdf(out).use { d -> d.pages.map { it.mediaBox.width.toInt() to it.mediaBox.height.toInt() } }

    @Test
    fun imagesBecomeOnePdfEach() {
        vm.setFiles(listOf(uri(Support.image("a.png", 300, 150)), uri(Support.image("b.png", 150, 600))))
        vm.convert("pdf"); await(vm)
        assertEquals(listOf("a.pdf", "b.pdf"), vm.results.map { it.name })
        // Pixels map to points at 72/150, so 300x150 px gives 144x72 pt and 150x600 px gives
        // 72x288 pt.
        assertEquals(listOf(listOf(144 to 72), listOf(72 to 288)), vm.results.map(::sizes))
    }

    @Test
    fun imagesAreJoinedInTheUsersOrderAndRotation() {
        val files = listOf(Support.image("a.png", 150, 75), Support.image("b.png", 300, 75), Support.image("c.png", 450, 75))
        vm.setFiles(files.map(::uri))
        vm.setMerge(true)
        vm.moveItem(2, 0)            // c, a, b
        vm.rotateAt(1, 90)           // a turned
        // Turning merge off and on again must keep the order and rotation already set.
        vm.setMerge(false); vm.setMerge(true)
        vm.convert("pdf"); await(vm)
        assertEquals("Imagens combinadas.pdf", vm.results.single().name)
        // c (450x75) gives 216x36. a, turned to 75x150, gives 36x72. b (300x75) gives 144x36.
        assertEquals(listOf(216 to 36, 36 to 72, 144 to 36), sizes(vm.results.single()))
    }

    /**
     * Writes a PDF with the given number of 144x72 pt pages, each with its left 72x72 square
     * filled in the default black.
     */
    private fun pdfFile(name: String, pages: Int): File = File(Support.dir(), name).also { f ->
        PDDocument().use { doc ->
            repeat(pages) {
                val page = PDPage(PDRectangle(144f, 72f)).also(doc::addPage)
                PDPageContentStream(doc, page).use { it.addRect(0f, 0f, 72f, 72f); it.fill() }
            }
            doc.save(f)
        }
    }

    @Test
    fun pdfPagesBecomeImages() {
        vm.setFiles(listOf(uri(pdfFile("doc.pdf", 2))))
        vm.convert("png"); await(vm)
        // A multi-page PDF yields one image per page, named with " - pág n".
        assertEquals(listOf("doc - pág 1.png", "doc - pág 2.png"), vm.results.map { it.name })
        val page = Support.bitmap(vm.results[1])
        // A 144x72 pt page rendered at 150/72 gives 300x150 px.
        assertEquals(300 to 150, page.width to page.height)
        assertEquals(0xFF000000.toInt(), page.getPixel(50, 75))   // the black left half
        assertEquals(0xFFFFFFFF.toInt(), page.getPixel(250, 75))  // paper

        vm.setFiles(listOf(uri(pdfFile("one.pdf", 1))))
        vm.convert("jpg"); await(vm)
        // A one-page PDF keeps the plain base name.
        assertEquals(listOf("one.jpg"), vm.results.map { it.name })
    }

    @Test
    fun documentBecomesA4Pdf() {
        val docx = Support.zip("rel.docx", mapOf("word/document.xml" to """<w:document><w:body>
            <w:p><w:pPr><w:pStyle w:val="Title"/></w:pPr><w:r><w:t>Relatório</w:t></w:r></w:p>
            <w:p><w:r><w:rPr><w:b/></w:rPr><w:t>Negrito</w:t></w:r></w:p>
            <w:tbl><w:tr><w:tc><w:p><w:r><w:t>x</w:t></w:r></w:p></w:tc><w:tc><w:p><w:r><w:t>y</w:t></w:r></w:p></w:tc></w:tr></w:tbl>
            </w:body></w:document>"""))
        vm.setFiles(listOf(uri(docx)))
        vm.convert("pdf"); await(vm)
        assertEquals("rel.pdf", vm.results.single().name)
        Support.pdf(vm.results.single()).use { doc ->
            assertEquals(595 to 842, doc.getPage(0).mediaBox.let { it.width.toInt() to it.height.toInt() })
            val img = PDFRenderer(doc).renderImage(0)
            // At least one pixel darker than mid-grey shows that text was drawn, without depending
            // on the exact layout.
            assertTrue((0 until img.height).any { y -> (0 until img.width).any { x -> img.getRGB(x, y) and 0xFFFFFF < 0x808080 } })
        }
    }
}
