/*
 * Exercises Office.read on small zipped XML documents, then the Office writers. read takes an
 * extension, a base name and a lambda that opens the input. It returns Block values: Heading, Para
 * made of Runs with a bullet flag, Table and PageBreak. The cases cover docx, odt, odp, xlsx, ods,
 * csv and pptx parsing, then toHtml, toText and Office.convert to JSON.
 */
package app.converter

import app.converter.Office.Block
import app.converter.Office.Run
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfficeTest {
    /**
     * The name is split at the first dot, so d.docx gives extension docx and base name d. The
     * opener lambda builds the zip afresh each time it is called.
     */
    private fun read(name: String, entries: Map<String, String>) = Office.read(name.substringAfter('.'), name.substringBefore('.')) {
        Support.zip(name, entries).inputStream()
    }

    private fun docx(body: String) = read("d.docx", mapOf("word/document.xml" to "<w:document><w:body>$body</w:body></w:document>"))

    @Test
    fun docxStylesRunsListsTablesAndBreaks() {
        val p = { style: String -> """<w:p><w:pPr><w:pStyle w:val="$style"/></w:pPr><w:r><w:t>$style</w:t></w:r></w:p>""" }
        // Heading2, Título1 and Title map to levels 2, 1 and 1.
        assertEquals(listOf(2, 1, 1), docx(p("Heading2") + p("Título1") + p("Title")).map { (it as Block.Heading).level })
        // numPr makes the paragraph a bullet. The b, i and u properties set the run flags, while b
        // with w:val="0" leaves the run plain.
        assertEquals(listOf(Block.Para(listOf(Run("b", b = true), Run("i", i = true), Run("u", u = true), Run("n")), bullet = true)), docx(
            """<w:p><w:pPr><w:numPr/></w:pPr><w:r><w:rPr><w:b/></w:rPr><w:t>b</w:t></w:r><w:r><w:rPr><w:i/></w:rPr><w:t>i</w:t></w:r>
               <w:r><w:rPr><w:u w:val="single"/></w:rPr><w:t>u</w:t></w:r><w:r><w:rPr><w:b w:val="0"/></w:rPr><w:t>n</w:t></w:r></w:p>"""))
        // A nested table is flattened into its outer cell, with the texts joined by a space ("fora
        // dentro"). docx tables get an empty name.
        assertEquals(listOf(Block.Table("", listOf(listOf("fora dentro", "z")))), docx(
            """<w:tbl><w:tr><w:tc><w:p><w:r><w:t>fora</w:t></w:r></w:p><w:tbl><w:tr><w:tc><w:p><w:r><w:t>dentro</w:t></w:r></w:p></w:tc></w:tr></w:tbl></w:tc>
               <w:tc><w:p><w:r><w:t>z</w:t></w:r></w:p></w:tc></w:tr></w:tbl>"""))
        // A page break inside a run becomes its own block, placed before the paragraph that holds
        // the rest of the text.
        assertEquals(listOf(Block.PageBreak, Block.Para(listOf(Run("a")))), docx("""<w:p><w:r><w:br w:type="page"/><w:t>a</w:t></w:r></w:p>"""))
    }

    @Test
    fun odfHeadingsListsAndSlides() {
        val odt = read("t.odt", mapOf("content.xml" to """<office:document-content><office:body><office:text>
            <text:h text:outline-level="2">Cap</text:h><text:list><text:list-item><text:p>item</text:p></text:list-item></text:list>
            <text:p>a<text:s/>b</text:p></office:text></office:body></office:document-content>"""))
        // outline-level sets the heading level, list items become bullet paragraphs, and text:s
        // inserts a space.
        assertEquals(listOf(Block.Heading(2, listOf(Run("Cap"))), Block.Para(listOf(Run("item")), true), Block.Para(listOf(Run("a b")))), odt)
        val odp = read("s.odp", mapOf("content.xml" to """<office:document-content><office:body><office:presentation>
            <draw:page><draw:frame><draw:text-box><text:p>um</text:p><text:p/></draw:text-box></draw:frame></draw:page>
            <draw:page><draw:frame><draw:text-box><text:p>dois</text:p></draw:text-box></draw:frame></draw:page></office:presentation></office:body></office:document-content>"""))
        // Each draw:page opens with a level-2 "Slide n" heading, and pages are separated by
        // PageBreak. The empty text:p produces no block.
        assertEquals(listOf(Block.Heading(2, listOf(Run("Slide 1"))), Block.Para(listOf(Run("um"))), Block.PageBreak,
            Block.Heading(2, listOf(Run("Slide 2"))), Block.Para(listOf(Run("dois")))), odp)
    }

    @Test
    fun sheets() {
        val sheet = { rows: String -> "<worksheet><sheetData>$rows</sheetData></worksheet>" }
        // Sheets come in workbook order, B before A, each resolved through its r:id. A target can
        // be absolute (/xl/...) or relative to xl/.
        val xlsx = read("p.xlsx", mapOf(
            "xl/workbook.xml" to """<workbook><sheets><sheet name="B" r:id="r2"/><sheet name="A" r:id="r1"/></sheets></workbook>""",
            "xl/_rels/workbook.xml.rels" to """<Relationships><Relationship Id="r1" Target="/xl/worksheets/sheet1.xml"/><Relationship Id="r2" Target="worksheets/sheet2.xml"/></Relationships>""",
            "xl/worksheets/sheet1.xml" to sheet("""<row><c r="B1" t="b"><v>1</v></c><c r="C1"><v>12345.0</v></c><c r="D1"><v>2.5</v></c></row>"""),
            "xl/worksheets/sheet2.xml" to sheet("""<row><c r="A3" t="inlineStr"><is><t>em linha</t></is></c></row>""")))
        // B1 leaves column A blank, t="b" with 1 reads VERDADEIRO, 12345.0 loses its .0 and 2.5 is
        // kept. In sheet B the A3 row is the only row, with no empty rows before it.
        assertEquals(listOf(Block.Table("B", listOf(listOf("em linha"))), Block.Table("A", listOf(listOf("", "VERDADEIRO", "12345", "2.5")))), xlsx)
        // Without workbook.xml, sheets are named Planilha 1, Planilha 2 by file number, so sheet1
        // comes first although the map lists it second. A boolean 0 reads FALSO.
        val fallback = read("f.xlsx", mapOf("xl/worksheets/sheet2.xml" to sheet("""<row><c r="A1"><v>2</v></c></row>"""),
            "xl/worksheets/sheet1.xml" to sheet("""<row><c r="A1" t="b"><v>0</v></c></row>""")))
        assertEquals(listOf("Planilha 1" to "FALSO", "Planilha 2" to "2"), fallback.map { (it as Block.Table).let { t -> t.name to t.rows[0][0] } })

        // The first row is repeated twice and its first cell twice. The trailing 900 empty cells
        // and the row with one empty cell are dropped. office:value gives 7 without any text:p,
        // and the y row is padded to the width of 3.
        val ods = read("c.ods", mapOf("content.xml" to """<office:document-content><office:body><office:spreadsheet><table:table table:name="S">
            <table:table-row table:number-rows-repeated="2"><table:table-cell table:number-columns-repeated="2"><text:p>x</text:p></table:table-cell>
            <table:table-cell office:value="7"/><table:table-cell table:number-columns-repeated="900"/></table:table-row>
            <table:table-row><table:table-cell/></table:table-row><table:table-row><table:table-cell><text:p>y</text:p></table:table-cell></table:table-row>
            </table:table></office:spreadsheet></office:body></office:document-content>"""))
        assertEquals(listOf(Block.Table("S", listOf(listOf("x", "x", "7"), listOf("x", "x", "7"), listOf("y", "", "")))), ods)

        // Semicolon separators, a leading byte-order mark, a quoted field holding ';' and doubled
        // quotes, and a blank line. The blank line is skipped and the short last row is padded to
        // two columns.
        val csv = Office.read("csv", "c") { "\uFEFFa;\"b;\"\"c\"\"\"\r\n\r\n1;2\r\n3".byteInputStream() }
        assertEquals(listOf(Block.Table("c", listOf(listOf("a", "b;\"c\""), listOf("1", "2"), listOf("3", "")))), csv)
    }

    @Test
    fun pptxSlideOrderAndTitles() {
        // The shape whose placeholder type is title becomes a level-1 heading, and the other
        // shape's paragraphs become bullets.
        val slide = { title: String, body: String -> """<p:sld><p:sp><p:nvSpPr><p:nvPr><p:ph type="title"/></p:nvPr></p:nvSpPr><a:p><a:t>$title</a:t></a:p></p:sp>
            <p:sp><a:p><a:t>$body</a:t></a:p></p:sp></p:sld>""" }
        // Slides follow sldIdLst order, s2 before s1, each resolved through the rels file whether
        // its target is relative or absolute.
        val pptx = read("a.pptx", mapOf(
            "ppt/presentation.xml" to """<p:presentation><p:sldIdLst><p:sldId r:id="s2"/><p:sldId r:id="s1"/></p:sldIdLst></p:presentation>""",
            "ppt/_rels/presentation.xml.rels" to """<Relationships><Relationship Id="s1" Target="slides/slide1.xml"/><Relationship Id="s2" Target="/ppt/slides/slide2.xml"/></Relationships>""",
            "ppt/slides/slide1.xml" to slide("Um", "corpo um"), "ppt/slides/slide2.xml" to slide("Dois", "corpo dois")))
        assertEquals(listOf(Block.Heading(1, listOf(Run("Dois"))), Block.Para(listOf(Run("corpo dois")), true), Block.PageBreak,
            Block.Heading(1, listOf(Run("Um"))), Block.Para(listOf(Run("corpo um")), true)), pptx)
    }

    @Test
    fun writers() {
        val doc = listOf(Block.Heading(1, listOf(Run("Tí<t>"))), Block.Para(listOf(Run("a")), true), Block.Para(listOf(Run("b & c")), true),
            Block.Para(listOf(Run("fim"))))
        // HTML escapes <, > and &, and groups consecutive bullet paragraphs into one ul. Only the
        // body is cut out for the comparison.
        assertEquals("<h1>Tí&lt;t&gt;</h1>\n<ul>\n<li>a</li>\n<li>b &amp; c</li>\n</ul>\n<p>fim</p>\n", Office.toHtml(doc, "x").substringAfter("<body>\n").substringBefore("</body>"))
        // Plain text upper-cases headings and prefixes bullets with •, with no escaping.
        assertEquals("TÍ<T>\n• a\n• b & c\nfim\n", Office.toText(doc))
        val dir = Support.dir()
        // Office.convert takes a file described by Storage.describe, a target extension and an
        // output directory, and returns the files it wrote.
        val two = Office.convert(Support.app(), Storage.describe(Support.app(), Support.uri(Support.zip("two.ods", mapOf("content.xml" to
            """<office:document-content><table:table table:name="A"><table:table-row><table:table-cell/><table:table-cell><text:p>h</text:p></table:table-cell></table:table-row>
            <table:table-row><table:table-cell><text:p>1</text:p></table:table-cell><table:table-cell><text:p>2</text:p></table:table-cell></table:table-row></table:table>
            <table:table table:name="B"><table:table-row><table:table-cell><text:p>k</text:p></table:table-cell></table:table-row></table:table></office:document-content>""")))), "json", dir)
        // Each table name maps to its rows after the header. The empty header cell becomes col1 by
        // position, and table B, which has only a header row, gives an empty array.
        assertEquals("""{"A":[{"col1":"1","h":"2"}],"B":[]}""", org.json.JSONObject(two.single().readText()).toString())
    }
}
