/*
 * Runs each conversion job end to end through MainViewModel, the way the screen does: setFiles,
 * then convert, resize or upscale, then Support.await pumps the main looper until the job ends.
 * Inputs are made on the fly as PNG bitmaps, ffmpeg-generated audio and video, or zipped Office
 * XML. Outputs are read back through the content resolver by their OutFile uri. Assertions check
 * file names, pixel sizes, bytes and the statusTitle and statusSub texts the screen shows.
 */
package app.converter

import android.content.Intent
import android.provider.MediaStore
import app.converter.Support.await
import app.converter.stubs.Phone
import app.converter.Support.uri
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** One test a job, through MainViewModel as the screen calls it, on files the test makes. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val app = Support.app()
    /**
     * JUnit creates a new instance for each test method, so every test starts with a new view
     * model.
     */
    private val vm = MainViewModel(app)

    @Test
    fun opensReadyWithYtDlpAndFfmpeg() {
        // Blocks until app.ready completes and requires its Result to be a success before any
        // encoder query.
        assertTrue(runBlocking { app.ready.await() }.isSuccess)
        assertEquals("Nenhum arquivo", vm.statusTitle)
        // Either encoder is accepted, because the video arguments fall back to mpeg4 when libx264
        // is absent (see MediaTest).
        assertTrue(Ffmpeg.encoders(app).any { it == "libx264" || it == "mpeg4" })
    }

    @Test
    fun offersTheFormatsCommonToTheFiles() {
        val files = listOf(Support.image("a.png"), Support.image("b.jpg"), Support.zip("c.pdf", mapOf()))
        // bmp drops out of the image group because a PDF source does not offer it, while png
        // stays.
        val expected = listOf("Imagem" to listOf("jpg", "webp", "png"), "Documento" to listOf("pdf"))
        vm.setFiles(files.map(::uri))
        assertEquals(listOf("png", "jpg", "pdf"), vm.files.map { it.ext })
        assertEquals(expected, vm.groups)
        // Sharing the same three uris through ACTION_SEND_MULTIPLE must give the same groups as
        // picking them.
        vm.handleIntent(Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(files.map(::uri))))
        assertEquals(expected, vm.groups)
        assertEquals("Pronto para converter", vm.statusTitle)
    }

    /** Converted images are saved, with the source's size, in the app's Downloads folder. */
    @Test
    fun convertsImagesIntoTheDownloadsFolder() {
        // The same source is converted three times, and each run replaces results with a single
        // file.
        vm.setFiles(listOf(uri(Support.image("pic.png", 61, 33))))
        for (ext in listOf("jpg", "webp", "bmp")) {
            vm.convert(ext); await(vm)
            val out = vm.results.single()
            assertEquals("pic.$ext", out.name)
            val b = Support.bitmap(out)
            assertEquals(61 to 33, b.width to b.height)
            // statusSub must show the MediaStore RELATIVE_PATH with Download/ turned into
            // Downloads/ and the trailing slash removed. For example, Download/X/ appears as
            // Downloads/X.
            app.contentResolver.query(out.uri, arrayOf(MediaStore.MediaColumns.RELATIVE_PATH), null, null, null)!!.use {
                // the status names the folder in Downloads where it was saved
                assertTrue(it.moveToFirst())
                assertEquals("pic.$ext · Downloads/" + it.getString(0).removePrefix("Download/").trimEnd('/'), vm.statusSub)
            }
        }
        assertEquals("Concluído", vm.statusTitle)
    }

    @Test
    fun convertsAudioAndVideoWithProgress() {
        // long enough that ffmpeg reports its time (every half second) before it ends
        vm.setFiles(listOf(uri(Support.ffmpeg("long.wav", "-f", "lavfi", "-i", "sine=d=1200:sample_rate=8000"))))
        val seen = mutableListOf<Float>()
        // The tick runs on each looper pass and samples progress only while busy, so values read
        // after completion are not counted.
        vm.convert("mp3"); await(vm) { if (vm.busy) seen += vm.progress }
        // statusSub is the failure message, so any error text shows up if the name check fails.
        assertEquals(vm.statusSub, "long.mp3", vm.results.single().name)
        // At least one sample strictly between 2% and 100% shows that progress was reported
        // mid-job, not only at the start and end.
        assertTrue(seen.toString(), seen.any { it > 0.02f && it < 1f })

        vm.setFiles(listOf(uri(Support.clip("clip.mp4"))))
        vm.convert("gif"); await(vm)
        assertEquals("clip.gif", vm.results.single().name)
        // The first bytes must carry the GIF signature.
        assertTrue(Support.bytes(vm.results.single()).decodeToString(0, 6).startsWith("GIF8"))
    }

    @Test
    fun convertsOfficeDocuments() {
        // Holds only word/document.xml: a Heading1 paragraph, a bold run followed by a plain run,
        // and a one-row table whose first cell contains a pipe.
        val docx = Support.zip("doc.docx", mapOf("word/document.xml" to """<w:document><w:body>
            <w:p><w:pPr><w:pStyle w:val="Heading1"/></w:pPr><w:r><w:t>Título</w:t></w:r></w:p>
            <w:p><w:r><w:rPr><w:b/></w:rPr><w:t>forte</w:t></w:r><w:r><w:t> e fraco</w:t></w:r></w:p>
            <w:tbl><w:tr><w:tc><w:p><w:r><w:t>a|b</w:t></w:r></w:p></w:tc><w:tc><w:p><w:r><w:t>c</w:t></w:r></w:p></w:tc></w:tr></w:tbl>
            </w:body></w:document>"""))
        vm.setFiles(listOf(uri(docx)))
        vm.convert("md"); await(vm)
        // Heading1 becomes '#' and the bold run is wrapped in **. The pipe in the cell is escaped
        // as \| so the table keeps two columns, and the single row is written as the header
        // followed by the separator.
        assertEquals("# Título\n\n**forte** e fraco\n\n| a\\|b | c |\n|---|---|\n", Support.bytes(vm.results.single()).decodeToString())
        vm.convert("html"); await(vm)
        assertTrue(Support.bytes(vm.results.single()).decodeToString().contains("<h1>Título</h1>\n<p><b>forte</b> e fraco</p>"))

        // The one sheet, Notas, is found through rId1 in the rels file. Cells marked t="s" hold
        // indexes into sharedStrings.
        val xlsx = Support.zip("plan.xlsx", mapOf(
            "xl/workbook.xml" to """<workbook><sheets><sheet name="Notas" r:id="rId1"/></sheets></workbook>""",
            "xl/_rels/workbook.xml.rels" to """<Relationships><Relationship Id="rId1" Target="worksheets/sheet1.xml"/></Relationships>""",
            "xl/sharedStrings.xml" to """<sst><si><t>nome</t></si><si><t>nota</t></si><si><t>Ana, B.</t></si></sst>""",
            "xl/worksheets/sheet1.xml" to """<worksheet><sheetData>
                <row><c r="A1" t="s"><v>0</v></c><c r="B1" t="s"><v>1</v></c></row>
                <row><c r="A2" t="s"><v>2</v></c><c r="B2"><v>9.0</v></c></row></sheetData></worksheet>"""))
        vm.setFiles(listOf(uri(xlsx)))
        // A spreadsheet offers the document targets plus csv and json.
        assertEquals(listOf("Documento" to listOf("pdf", "html", "md"), "Planilha / Dados" to listOf("csv", "json")), vm.groups)
        vm.convert("csv"); await(vm)
        // The CSV starts with a byte-order mark, uses CRLF between rows, quotes the value that
        // contains a comma, and prints 9.0 as 9. No line break follows the last row.
        assertEquals("\uFEFFnome,nota\r\n\"Ana, B.\",9", Support.bytes(vm.results.single()).decodeToString())
        vm.convert("json"); await(vm)
        // The first row supplies the keys, and the number comes out as a string. Re-serialising
        // through JSONArray keeps whitespace out of the comparison.
        assertEquals("""[{"nome":"Ana, B.","nota":"9"}]""", org.json.JSONArray(Support.bytes(vm.results.single()).decodeToString()).toString())
    }

    @Test
    fun resizesByMode() {
        vm.setFiles(listOf(uri(Support.image("pic.png", 60, 40))))
        // imageDims is filled asynchronously, so the looper is pumped until it is set.
        Phone.until { vm.imageDims != null }
        assertEquals(60 to 40, vm.imageDims)
        // A 60x40 source is fitted into 90x30. fit keeps the 3:2 ratio and is limited by the
        // height, giving 45x30, while fill and stretch both name the output 90x30.
        val names = listOf("fit", "fill", "stretch").map { vm.resize(90, 30, it); await(vm); vm.results.single().name }
        assertEquals(listOf("pic (45x30).png", "pic (90x30).png", "pic (90x30).png"), names)
        assertEquals(90 to 30, Support.bitmap(vm.results.single()).let { it.width to it.height })
    }

    @Test
    fun upscalesWithTheModelOrPlainly() {
        vm.setFiles(listOf(uri(Support.image("pic.png", 150, 70))))
        // sem-modelo, used further down, is not one of these kinds and takes the plain enlargement
        // path.
        assertEquals(listOf("desenho", "foto"), Upscaler.kinds(app))
        vm.upscale(2, "foto"); await(vm)
        assertEquals("IA na CPU", vm.statusSub.substringAfterLast(" · "))
        val big = Support.bitmap(vm.results.single())
        assertEquals(300 to 140, big.width to big.height)
        // Both corners keep their colours: the red pixel Support.image puts at (0,0) and the fill
        // colour at the far corner of the 2x output.
        assertEquals(0xFFFF0000.toInt(), big.getPixel(0, 0))
        assertEquals(0xFF2266CC.toInt(), big.getPixel(299, 139))
        vm.upscale(4, "sem-modelo"); await(vm)
        assertTrue(vm.statusSub, vm.statusSub.endsWith("sem IA (ampliação simples)"))
        // A 150-pixel-wide source at 4x gives 600.
        assertEquals(600, Support.bitmap(vm.results.single()).width)
    }
}
