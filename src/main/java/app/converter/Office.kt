/*
 * Converts office files (DOCX, ODT, ODP, PPTX, XLSX, ODS, CSV, TSV) into a flat list of Block
 * values and writes that list out as PDF, HTML, plain text, Markdown, CSV or JSON. Zip-based
 * inputs are first unpacked into memory by zipEntries. A format-specific pull-parser loop then
 * turns the XML into Heading, Para, Table and PageBreak blocks, keeping bold, italic and underline
 * in Run values. convert reads the input once, picks a writer by the target extension and returns
 * the files it wrote. All parsing state lives in locals of each reader, so the object itself holds
 * no mutable state.
 */
package app.converter

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.StaticLayout
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.UnderlineSpan
import org.json.JSONArray
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.zip.ZipInputStream
import kotlin.math.abs
import kotlin.math.floor

object Office {

    /**
     * Input extensions are grouped by kind, and the *_OUT lists pair with them. convert accepts
     * pdf, txt, html, md, csv and json whatever the input kind.
     */
    val DOC_IN = setOf("docx", "odt")
    val SHEET_IN = setOf("xlsx", "ods", "csv", "tsv")
    val SLIDE_IN = setOf("pptx", "odp")
    val DOC_OUT = listOf("pdf", "html", "txt", "md")
    val SHEET_OUT = listOf("pdf", "csv", "json", "html", "md")
    val SLIDE_OUT = listOf("pdf", "html", "txt", "md")

    /**
     * The comparison is exact, so callers must pass the bare extension in lowercase: "docx"
     * matches but "DOCX" and ".docx" do not.
     */
    fun handles(ext: String) = ext in DOC_IN || ext in SHEET_IN || ext in SLIDE_IN

    // ── Modelo intermediário: blocos com runs em negrito/itálico ─────────
    sealed class Block {
        /**
         * level comes straight from the source. Writers clamp it: HTML and Markdown to 1..6, and
         * the PDF writer sizes only level 1, level 2 and everything else.
         */
        data class Heading(val level: Int, val runs: List<Run>) : Block()
        /**
         * bullet is set for list items. toHtml groups consecutive bullet Paras into one <ul>.
         */
        data class Para(val runs: List<Run>, val bullet: Boolean = false) : Block()
        /**
         * name is empty for tables inside documents and set for spreadsheet sheets and CSV files.
         * Cells are plain strings without run formatting, and rows may differ in length unless
         * normalize was applied.
         */
        data class Table(val name: String, val rows: List<List<String>>) : Block()
        /**
         * Marks a page or slide boundary: a new PDF segment, an <hr> in HTML, a rule in text and
         * "---" in Markdown.
         */
        object PageBreak : Block()
    }

    /**
     * b, i and u are the bold, italic and underline flags. text may itself be "\t" or "\n", which
     * the DOCX reader emits for tabs and line breaks.
     */
    data class Run(
        val text: String,
        val b: Boolean = false,
        val i: Boolean = false,
        val u: Boolean = false
    )

    /**
     * Concatenated text with formatting dropped. It is used for blank checks and for plain-text
     * output.
     */
    private fun text(runs: List<Run>) = runs.joinToString("") { it.text }

    // ── Leitura ──────────────────────────────────────────────────────────
    private fun zipEntries(open: () -> InputStream): Map<String, ByteArray> {
        // Keeps every non-directory .xml entry and every .rels entry, keyed by its full path
        // inside the archive. Images and other binary parts are never loaded.
        val map = HashMap<String, ByteArray>()
        open().use { input ->
            ZipInputStream(input).use { zin ->
                while (true) {
                    // nextEntry returns null once the archive has no more entries.
                    val e = zin.nextEntry ?: break
                    if ((!e.isDirectory && e.name.endsWith(".xml")) || e.name.endsWith(".rels"))
                        map[e.name] = zin.readBytes()
                }
            }
        }
        // An empty map ends the conversion here. This covers a stream that ZipInputStream finds no
        // entries in (such as a legacy binary file) as well as an archive with no XML parts.
        if (map.isEmpty()) throw ConvertException("Arquivo vazio ou formato antigo (.doc/.xls/.ppt não são suportados no celular).")
        return map
    }

    /**
     * Namespace processing is off, so name returns prefixed tags such as "w:p". attr must also be
     * given prefixed names such as "w:val", and every reader matches these literal prefixes.
     */
    private fun xmlParser(bytes: ByteArray): XmlPullParser {
        val p = XmlPullParserFactory.newInstance().newPullParser()
        p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        p.setInput(ByteArrayInputStream(bytes), "UTF-8")
        return p
    }

    /**
     * Linear scan by raw attribute name; returns null when absent. Readers use null as a default,
     * so <w:b/> with no w:val counts as bold on.
     */
    private fun XmlPullParser.attr(name: String): String? {
        for (i in 0 until attributeCount) if (getAttributeName(i) == name) return getAttributeValue(i)
        return null
    }

    /**
     * The opener lambda lets read open the input lazily; each branch of read calls it exactly
     * once.
     */
    fun read(ctx: Context, f: InFile): List<Block> = read(f.ext, f.base) { ctx.contentResolver.openInputStream(f.uri)!! }

    /**
     * Zip formats are unpacked before parsing, while csv/tsv read the raw stream. name is used
     * only as the CSV table's name.
     */
    fun read(ext: String, name: String, open: () -> InputStream): List<Block> = when (ext) {
        "docx" -> readDocx(zipEntries(open))
        "odt" -> readOdf(zipEntries(open), slides = false)
        "odp" -> readOdf(zipEntries(open), slides = true)
        "ods" -> readOds(zipEntries(open))
        "xlsx" -> readXlsx(zipEntries(open))
        "csv", "tsv" -> readCsv(open(), name, ext == "tsv")
        "pptx" -> readPptx(zipEntries(open))
        else -> throw ConvertException("Formato não suportado: $ext")
    }

    // ── DOCX: parágrafos com estilo de título, negrito/itálico e tabelas ──
    private fun readDocx(z: Map<String, ByteArray>): List<Block> {
        // Only the main body part is parsed. Headers, footers and notes are not read, and neither
        // are styles, so heading detection relies on the style id alone.
        val xml = z["word/document.xml"] ?: throw ConvertException("Documento Word inválido")
        val p = xmlParser(xml)
        val out = ArrayList<Block>()
        // Collects the runs of the current paragraph; it is replaced at every w:p start.
        var runs = ArrayList<Run>()
        var style = ""
        var bullet = false
        // Reset at every w:r so formatting never carries into the next run. The w:b/w:i/w:u
        // branches check inRun, so the same tags in paragraph-level properties are ignored.
        var rPr: Triple<Boolean, Boolean, Boolean> = Triple(false, false, false) // bold, italic, underline
        var inRun = false
        // A page break that follows text in its paragraph, added once the paragraph is.
        var breakAfter = false
        // Counts table nesting; only the outermost table (depth 1) builds rows and cells. Text
        // from nested tables lands in the enclosing cell, because cell stays non-null.
        var tableDepth = 0
        // Non-null while inside an outermost table cell. w:t text goes here instead of into runs,
        // which drops run formatting inside tables.
        var cell: StringBuilder? = null
        var row: ArrayList<String>? = null
        var rows: ArrayList<List<String>>? = null

        while (true) {
            when (p.next()) {
                XmlPullParser.END_DOCUMENT -> break
                XmlPullParser.START_TAG -> when (p.name) {
                    "w:tbl" -> { tableDepth++; if (tableDepth == 1) rows = ArrayList() }
                    "w:tr" -> if (tableDepth == 1) row = ArrayList()
                    "w:tc" -> if (tableDepth == 1) cell = StringBuilder()
                    "w:p" -> {
                        // Starts a fresh paragraph. style and bullet come from w:pStyle and
                        // w:numPr, which appear later inside w:pPr.
                        runs = ArrayList(); style = ""; bullet = false
                    }
                    "w:numPr" -> bullet = true
                    "w:pStyle" -> style = p.attr("w:val").orEmpty()
                    "w:r" -> { inRun = true; rPr = Triple(false, false, false) }
                    "w:b" -> if (inRun) rPr = rPr.copy(first = p.attr("w:val") !in setOf("0", "false"))
                    "w:i" -> if (inRun) rPr = rPr.copy(second = p.attr("w:val") !in setOf("0", "false"))
                    "w:u" -> if (inRun) rPr = rPr.copy(third = p.attr("w:val") != "none")
                    "w:t" -> {
                        // nextText consumes the w:t end tag, so the END_TAG branch never sees w:t.
                        val text = p.nextText()
                        val sb = cell
                        if (sb != null) sb.append(text)
                        else runs.add(Run(text, rPr.first, rPr.second, rPr.third))
                    }
                    // Outside a run, w:tab is a tab-stop definition in the paragraph properties.
                    "w:tab" -> if (cell == null && inRun) runs.add(Run("\t"))
                    "w:br" -> if (p.attr("w:type") == "page") {
                        // If the paragraph already has visible text, the page break is deferred so
                        // it lands after the paragraph; otherwise the PageBreak is added at once,
                        // before the paragraph. Any other w:br type becomes a "\n" run.
                        if (cell == null && text(runs).isNotBlank()) breakAfter = true else out.add(Block.PageBreak)
                    }
                    else if (cell == null) runs.add(Run("\n"))
                }
                // Closing tags finish runs, cells, rows, tables and paragraphs.
                XmlPullParser.END_TAG -> when (p.name) {
                    "w:r" -> inRun = false
                    "w:tc" -> if (tableDepth == 1) { row?.add(cell.toString().trim()); cell = null }
                    "w:tr" -> if (tableDepth == 1) { if (row != null && rows != null) rows.add(row); row = null }
                    "w:tbl" -> {
                        // The table is emitted when its outermost w:tbl closes, so it follows the
                        // paragraphs before it in document order. Its name is empty.
                        if (tableDepth == 1) { rows?.let { out.add(Block.Table("", it)) }; rows = null }
                        tableDepth--
                    }
                    "w:p" -> {
                        // Inside a cell a paragraph contributes only a separating space. When rows
                        // is non-null but cell is null, the paragraph sits in a table outside any
                        // cell and is dropped.
                        val sb = cell
                        if (sb != null) sb.append(' ')
                        else if (rows == null) {
                            // The level is taken from the first digit after a known word in the
                            // style id: "Heading2" gives 2, and "Ttulo1" or "Título 3" give 1 and
                            // 3. A bare "Title" style gives 1. Any other style is a normal
                            // paragraph.
                            val level = Regex("(?i)(heading|t[íi]?tulo|ttulo|überschrift)\\s*(\\d)")
                                .find(style)?.groupValues?.get(2)?.toIntOrNull()
                                ?: if (style.lowercase() in setOf("title", "titulo", "ttulo", "título")) 1 else null
                            if (level != null) out.add(Block.Heading(level, runs))
                            else if (text(runs).isNotBlank() || runs.isEmpty())
                                out.add(Block.Para(runs, bullet))
                            // Emits the page break deferred by a w:br that followed text in this
                            // paragraph.
                            if (breakAfter) { out.add(Block.PageBreak); breakAfter = false }
                        }
                    }
                }
            }
        }
        return out
    }

    // ── ODT/ODP: text:h, text:p, listas e table:table ─────────────────────
    private fun readOdf(z: Map<String, ByteArray>, slides: Boolean): List<Block> {
        // Only content.xml is parsed. Styles are not read, so every Run is plain, and table names
        // are left empty.
        val xml = z["content.xml"] ?: throw ConvertException("Arquivo OpenDocument inválido")
        val p = xmlParser(xml)
        val out = ArrayList<Block>()
        // Any depth above zero marks paragraphs as bullets, whether the list is numbered or not.
        var listDepth = 0
        var slideNo = 0
        var heading = 0
        // Non-null inside a table cell. TEXT events and the tab, space and line-break tags write
        // here first.
        var cellSb: StringBuilder? = null
        var row: ArrayList<String>? = null
        var rows: ArrayList<List<String>>? = null
        // Non-null only inside a paragraph or heading outside cells. Text outside both buffers is
        // ignored.
        var textSb: StringBuilder? = null
        while (true) {
            when (p.next()) {
                XmlPullParser.END_DOCUMENT -> break
                XmlPullParser.START_TAG -> when (p.name) {
                    "table:table" -> rows = ArrayList()
                    "table:table-row" -> row = ArrayList()
                    "table:table-cell" -> cellSb = StringBuilder()
                    "text:list" -> listDepth++
                    "text:h" -> { textSb = StringBuilder(); heading = p.attr("text:outline-level")?.toIntOrNull() ?: 1 }
                    "text:p" -> if (cellSb == null) { textSb = StringBuilder(); heading = 0 }
                    "text:tab" -> (cellSb ?: textSb)?.append('\t')
                    "text:line-break" -> (cellSb ?: textSb)?.append('\n')
                    "text:s" -> (cellSb ?: textSb)?.append(' ')
                    "draw:page" -> {
                        // Every ODP slide gets a synthetic level-2 "Slide N" heading, preceded by
                        // a PageBreak for every slide after the first. Slide names are not read.
                        slideNo++
                        if (slideNo > 1) out.add(Block.PageBreak)
                        out.add(Block.Heading(2, listOf(Run("Slide $slideNo"))))
                    }
                }
                // Text inside nested spans also arrives as TEXT events, so inline formatting is
                // flattened into the buffer.
                XmlPullParser.TEXT -> (cellSb ?: textSb)?.append(p.text)
                XmlPullParser.END_TAG -> when (p.name) {
                    "text:list" -> listDepth--
                    "table:table-cell" -> { row?.add(cellSb.toString().trim()); cellSb = null }
                    "table:table-row" -> { if (row?.any { it.isNotEmpty() } == true) rows?.add(row); row = null }
                    "table:table" -> { rows?.let { out.add(Block.Table("", it)) }; rows = null }
                    "text:p", "text:h" -> {
                        val sb = cellSb
                        if (sb != null) sb.append(' ')
                        else {
                            // A null buffer means nothing is open, for example a closing text:p
                            // for a paragraph that was inside a cell.
                            val t = textSb?.toString()
                            if (t != null) {
                                when {
                                    heading > 0 -> out.add(Block.Heading(heading, listOf(Run(t))))
                                    // In presentations blank paragraphs are skipped; in text
                                    // documents they stay as empty Paras.
                                    slides && t.isBlank() -> {}
                                    else -> out.add(Block.Para(listOf(Run(t)), bullet = listDepth > 0))
                                }
                                textSb = null
                            }
                        }
                    }
                }
            }
        }
        return out
    }

    // ── XLSX: sharedStrings + rels + sheets ──────────────────────────────
    private fun readXlsx(z: Map<String, ByteArray>): List<Block> {
        // The shared string table is indexed by position. Cells with t="s" hold an index into it.
        val strings = ArrayList<String>()
        z["xl/sharedStrings.xml"]?.let {
            val p = xmlParser(it)
            var sb: StringBuilder? = null
            while (true) {
                when (p.next()) {
                    XmlPullParser.END_DOCUMENT -> break
                    XmlPullParser.START_TAG -> {
                        // An si entry may hold several t elements (rich-text runs); they are
                        // concatenated into one string.
                        if (p.name == "si") sb = StringBuilder()
                        else if (p.name == "t") sb?.append(p.nextText())
                    }
                    XmlPullParser.END_TAG -> if (p.name == "si") { strings.add(sb.toString()); sb = null }
                }
            }
        }
        // workbook.xml.rels: rId → caminho da planilha
        val rels = HashMap<String, String>()
        // Maps relationship ids to paths relative to xl/. An absolute target such as
        // "/xl/worksheets/sheet1.xml" becomes "worksheets/sheet1.xml".
        z["xl/_rels/workbook.xml.rels"]?.let {
            val p = xmlParser(it)
            while (true) {
                val ev = p.next()
                if (ev == XmlPullParser.END_DOCUMENT) break
                if (ev == XmlPullParser.START_TAG && p.name == "Relationship") {
                    rels[p.attr("Id").orEmpty()] = p.attr("Target").orEmpty().removePrefix("/xl/").removePrefix("/")
                }
            }
        }
        // Pairs of sheet name and archive path, in workbook order.
        val sheets = ArrayList<Pair<String, String>>() // (nome, caminho xml)
        z["xl/workbook.xml"]?.let {
            val p = xmlParser(it)
            while (true) {
                val ev = p.next()
                if (ev == XmlPullParser.END_DOCUMENT) break
                if (ev == XmlPullParser.START_TAG && p.name == "sheet") {
                    val nome = p.attr("name") ?: "Planilha"
                    // A sheet whose r:id is not in rels gets the path "xl/". That key is not in
                    // the map, so the sheet loop skips it.
                    val target = rels[p.attr("r:id")] ?: ""
                    sheets.add(nome to "xl/$target")
                }
            }
        }
        // The fallback sorts paths as strings, so "sheet10.xml" comes before "sheet2.xml".
        if (sheets.isEmpty()) // fallback: qualquer sheetN.xml encontrado
            z.keys.filter { it.startsWith("xl/worksheets/sheet") }.sorted()
                .forEachIndexed { i, path -> sheets.add("Planilha ${i + 1}" to path) }

        val out = ArrayList<Block>()
        for ((nome, path) in sheets) {
            val xml = z[path] ?: continue
            val p = xmlParser(xml)
            // Rows are keyed by their 1-based row number in a sorted map, so output follows row
            // order whatever order the cells came in. Columns are 0-based.
            val rows = sortedMapOf<Int, MutableMap<Int, String>>()
            var ref = ""
            var type = ""
            var cellSb = StringBuilder()
            var inCell = false
            while (true) {
                when (p.next()) {
                    XmlPullParser.END_DOCUMENT -> break
                    XmlPullParser.START_TAG -> when (p.name) {
                        "c" -> {
                            // r is the cell reference, such as "B7", and t is the value type.
                            ref = p.attr("r").orEmpty(); type = p.attr("t").orEmpty()
                            cellSb = StringBuilder()
                            inCell = true
                        }
                        "v", "t" -> if (inCell) cellSb.append(p.nextText())
                    }
                    XmlPullParser.END_TAG -> when (p.name) {
                        "c" -> {
                            // Converts column letters in base 26 to a 0-based index. "A" gives 1 -
                            // 1 = 0, and "AB" gives (1*26 + 2) - 1 = 27.
                            val col = ref.takeWhile { it.isLetter() }.fold(0) { acc, c ->
                                acc * 26 + (c.uppercaseChar() - 'A') + 1
                            } - 1
                            // The digits after the letters give the row. A cell with no usable
                            // reference is skipped.
                            val rowIdx = ref.dropWhile { it.isLetter() }.toIntOrNull()
                            if (rowIdx != null) {
                                var v = cellSb.toString()
                                when (type) {
                                    "s" -> v = strings.getOrNull(v.toIntOrNull() ?: -1).orEmpty()
                                    "b" -> v = if (v == "1") "VERDADEIRO" else "FALSO"
                                    else -> {
                                        // Integral numbers lose their ".0": "3.0" becomes "3",
                                        // "2.5" stays, and magnitudes of 1e15 or more keep their
                                        // stored text. Number formats are not read, so dates stay
                                        // as serial numbers.
                                        v.toDoubleOrNull()?.let { d ->
                                            if (d == floor(d) && abs(d) < 1e15) v = d.toLong().toString()
                                        }
                                    }
                                }
                                // Empty values and columns beyond index 1000 are not stored.
                                if (col in 0..1000 && v.isNotEmpty()) rows.getOrPut(rowIdx) { HashMap() }[col] = v
                            }
                            inCell = false
                        }
                    }
                }
            }
            // Every row is padded to the widest column seen. Rows with no stored cells are absent
            // from the map, so gaps between rows collapse. A sheet with no cells still yields an
            // empty Table.
            val maxCol = rows.values.maxOfOrNull { it.keys.maxOrNull() ?: 0 } ?: 0
            out.add(Block.Table(nome, rows.values.map { row -> (0..maxCol).map { row[it].orEmpty() } }))
        }
        return out
    }

    // ── ODS: table:table/table-row/table-cell ─────────────────────────────
    private fun readOds(z: Map<String, ByteArray>): List<Block> {
        val xml = z["content.xml"] ?: throw ConvertException("Planilha OpenDocument inválida")
        val p = xmlParser(xml)
        val out = ArrayList<Block>()
        // Holds the current sheet's name; it becomes the Table name.
        var name = ""
        var rows: ArrayList<List<String>>? = null
        var row: ArrayList<String>? = null
        var cellSb: StringBuilder? = null
        // Repeat counts are capped at 200, which bounds the output when a sheet declares long runs
        // of repeated empty cells or rows.
        var colRepeat = 1
        var rowRepeat = 1
        var fallback: String? = null
        while (true) {
            when (p.next()) {
                XmlPullParser.END_DOCUMENT -> break
                XmlPullParser.START_TAG -> when (p.name) {
                    "table:table" -> { name = p.attr("table:name") ?: "Planilha"; rows = ArrayList() }
                    "table:table-row" -> { row = ArrayList(); rowRepeat = p.attr("table:number-rows-repeated")?.toIntOrNull()?.coerceAtMost(200) ?: 1 }
                    "table:table-cell", "table:covered-table-cell" -> {
                        cellSb = StringBuilder()
                        colRepeat = p.attr("table:number-columns-repeated")?.toIntOrNull()?.coerceAtMost(200) ?: 1
                        // office:value is kept as a fallback for cells whose text is empty.
                        fallback = p.attr("office:value")
                    }
                    "text:p" -> if (cellSb?.isNotEmpty() == true) cellSb.append('\n')
                }
                // Text arriving outside a cell is ignored, because cellSb is null.
                XmlPullParser.TEXT -> cellSb?.append(p.text)
                XmlPullParser.END_TAG -> when (p.name) {
                    "table:table-cell", "table:covered-table-cell" -> {
                        val txt = cellSb.toString().ifEmpty { fallback.orEmpty() }
                        // A repeated cell is added colRepeat times. For example,
                        // number-columns-repeated="3" adds the same text three times.
                        repeat(colRepeat) { row?.add(txt) }
                        cellSb = null
                    }
                    "table:table-row" -> {
                        // With no open row, continue moves on to the next parser event.
                        val cells = row ?: continue
                        // Trailing empty cells are trimmed, so ["a", "", "b", "", ""] becomes
                        // ["a", "", "b"]. All-empty rows are dropped, so blank rows between data
                        // vanish. The repeat applies only to rows that are kept.
                        val lastData = cells.indexOfLast { it.isNotEmpty() }
                        val kept = if (lastData >= 0) cells.take(lastData + 1) else emptyList()
                        if (kept.isNotEmpty()) repeat(rowRepeat) { rows?.add(kept) }
                    }
                    "table:table" -> { if (rows?.isNotEmpty() == true) out.add(Block.Table(name, normalize(rows))); rows = null }
                }
            }
        }
        return out
    }

    /**
     * Pads each row with "" to the longest row's size. For example, [[a, b, c], [d]] becomes [[a,
     * b, c], [d, "", ""]]. An empty input gives an empty list.
     */
    private fun normalize(rows: List<List<String>>): List<List<String>> {
        val max = rows.maxOfOrNull { it.size } ?: 0
        return rows.map { it + List(max - it.size) { "" } }
    }

    // ── CSV/TSV com detecção simples de delimitador (vence o mais frequente na 1ª linha) ──
    private fun readCsv(ins: InputStream, name: String, tsv: Boolean): List<Block> {
        // The whole file is decoded as UTF-8, and a leading byte-order mark is removed.
        val text = ins.use { it.readBytes() }.toString(Charsets.UTF_8).removePrefix("\uFEFF")
        val firstLine = text.lineSequence().firstOrNull().orEmpty()
        // Picks the candidate that occurs most often in the first line, counting quoted characters
        // as well. maxByOrNull returns the first maximum, so ties go to the earlier candidate; if
        // none occur, all counts are 0 and ';' wins. For example, "a,b;c;d" gives ';' (2 against
        // 1).
        val sep = if (tsv) '\t' else
            listOf(';', ',', '\t', '|').maxByOrNull { firstLine.count { c -> c == it } } ?: ','
        val rows = ArrayList<ArrayList<String>>()
        var cur = ArrayList<String>()
        val cell = StringBuilder()
        // While inQ is true, delimiters and line breaks are taken as literal cell text.
        var inQ = false
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                inQ && c == '"' -> {
                    // Inside a quoted field, a doubled quote produces one literal quote and skips
                    // the second character.
                    if (i + 1 < text.length && text[i + 1] == '"') { cell.append('"'); i++ }
                    else inQ = false
                }
                // A quote outside quoted mode enters quoted mode wherever it appears in the cell;
                // the quote itself is not stored.
                c == '"' -> inQ = true
                !inQ && c == sep -> { cur.add(cell.toString()); cell.clear() }
                // CRLF is treated as a single line end. Lines whose cells are all empty are not
                // added as rows.
                !inQ && (c == '\n' || c == '\r') -> {
                    if (c == '\r' && i + 1 < text.length && text[i + 1] == '\n') i++
                    cur.add(cell.toString()); cell.clear()
                    if (cur.any { it.isNotEmpty() }) rows.add(cur)
                    cur = ArrayList()
                }
                else -> cell.append(c)
            }
            i++
        }
        // Flushes the last row when the text does not end with a line break.
        if (cell.isNotEmpty() || cur.isNotEmpty()) { cur.add(cell.toString()); rows.add(cur) }
        // A CSV always becomes exactly one Table, named after the file and padded to equal row
        // width.
        return listOf(Block.Table(name, normalize(rows)))
    }

    // ── PPTX: ordem dos slides via rels → slideN.xml ──────────────────────
    private fun readPptx(z: Map<String, ByteArray>): List<Block> {
        // Maps relationship ids to full archive paths. A relative "slides/slide1.xml" and an
        // absolute "/ppt/slides/slide1.xml" both become "ppt/slides/slide1.xml".
        val rels = HashMap<String, String>()
        z["ppt/_rels/presentation.xml.rels"]?.let {
            val p = xmlParser(it)
            while (true) {
                val ev = p.next()
                if (ev == XmlPullParser.END_DOCUMENT) break
                if (ev == XmlPullParser.START_TAG && p.name == "Relationship")
                    rels[p.attr("Id").orEmpty()] = "ppt/" + p.attr("Target").orEmpty().removePrefix("/ppt/")
            }
        }
        // Slide paths in the order of p:sldId entries in presentation.xml.
        val order = ArrayList<String>()
        z["ppt/presentation.xml"]?.let {
            val p = xmlParser(it)
            while (true) {
                val ev = p.next()
                if (ev == XmlPullParser.END_DOCUMENT) break
                if (ev == XmlPullParser.START_TAG && p.name == "p:sldId")
                    rels[p.attr("r:id")]?.let { order.add(it) }
            }
        }
        if (order.isEmpty())
            // The fallback sorts numerically by slide number, so slide2.xml comes before
            // slide10.xml.
            order.addAll(z.keys.filter { it.matches(Regex("ppt/slides/slide\\d+\\.xml")) }
                .sortedBy { it.substringAfterLast("slide").substringBefore(".").toIntOrNull() ?: 0 })

        val out = ArrayList<Block>()
        order.forEachIndexed { idx, path ->
            val xml = z[path] ?: return@forEachIndexed
            // idx counts every entry in order, including paths missing from the archive, so the
            // check is by position in order.
            if (idx > 0) out.add(Block.PageBreak)
            val p = xmlParser(xml)
            val body = ArrayList<Block>()
            // Set when the current shape's placeholder is a title type and reset at each new p:sp.
            // It applies to every following paragraph of that shape.
            var shapeTitle = false
            var sb: StringBuilder? = null
            var title: String? = null
            while (true) {
                when (p.next()) {
                    XmlPullParser.END_DOCUMENT -> break
                    XmlPullParser.START_TAG -> when (p.name) {
                        "p:sp" -> shapeTitle = false
                        "p:ph" -> if (p.attr("type") in setOf("title", "ctrTitle")) shapeTitle = true
                        "a:p" -> sb = StringBuilder()
                        "a:t" -> sb?.append(p.nextText())
                        "a:br" -> sb?.append('\n')
                    }
                    // Each non-empty paragraph is trimmed; empty ones are skipped.
                    XmlPullParser.END_TAG -> if (p.name == "a:p") {
                        val txt = sb.toString().trim()
                        if (txt.isNotEmpty()) {
                            // The first title paragraph becomes the slide heading. Later title
                            // paragraphs become plain Paras, and all other text becomes bullet
                            // Paras.
                            if (shapeTitle && title == null) title = txt
                            else body.add(Block.Para(listOf(Run(txt)), bullet = !shapeTitle))
                        }
                        sb = null
                    }
                }
            }
            // The heading is placed before the slide's body. Without a title it reads "Slide N",
            // with N counted from 1.
            out.add(Block.Heading(1, listOf(Run(title ?: "Slide ${idx + 1}"))))
            out.addAll(body)
        }
        return out
    }

    // ── Escrita ──────────────────────────────────────────────────────────
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /**
     * Newlines become <br> and tabs become &emsp;. Tags nest bold inside italic inside underline;
     * for example, a bold italic "x" becomes <i><b>x</b></i>.
     */
    private fun runsHtml(runs: List<Run>) = runs.joinToString("") { r ->
        var s = esc(r.text).replace("\n", "<br>").replace("\t", "&emsp;")
        if (r.b) s = "<b>$s</b>"
        if (r.i) s = "<i>$s</i>"
        if (r.u) s = "<u>$s</u>"
        s
    }

    /**
     * Builds a standalone page with inline CSS. title is escaped into the <title> element.
     */
    fun toHtml(blocks: List<Block>, title: String): String = buildString {
        append("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>${esc(title)}</title>")
        append("<style>body{font-family:sans-serif;max-width:860px;margin:2em auto;line-height:1.5;padding:0 1em}")
        append("table{border-collapse:collapse;margin:1em 0}td,th{border:1px solid #ccc;padding:4px 8px}hr{border:0;border-top:1px dashed #bbb;margin:2em 0}</style></head><body>\n")
        var inList = false
        for (b in blocks) {
            // Any block other than a bullet Para first closes an open list, so each run of
            // consecutive bullets forms one <ul>.
            if (b !is Block.Para || !b.bullet) { if (inList) { append("</ul>\n"); inList = false } }
            when (b) {
                is Block.Heading -> append("<h${b.level.coerceIn(1, 6)}>${runsHtml(b.runs)}</h${b.level.coerceIn(1, 6)}>\n")
                is Block.Para -> if (b.bullet) { if (!inList) { append("<ul>\n"); inList = true }; append("<li>${runsHtml(b.runs)}</li>\n") }
                else append("<p>${runsHtml(b.runs)}</p>\n")
                is Block.PageBreak -> append("<hr>\n")
                is Block.Table -> {
                    // Named tables get an <h2> caption. Every cell is written as <td>, so the
                    // first row is not marked as a header.
                    if (b.name.isNotEmpty()) append("<h2>${esc(b.name)}</h2>\n")
                    append("<table>\n")
                    for (row in b.rows) append("<tr>" + row.joinToString("") { "<td>${esc(it)}</td>" } + "</tr>\n")
                    append("</table>\n")
                }
            }
        }
        // Closes the list when the document ends on a bullet.
        if (inList) append("</ul>\n")
        append("</body></html>\n")
    }

    /**
     * Headings are uppercased with a blank line before them, bullets get "• ", page breaks become
     * a 40-character rule, and table cells are tab-separated. The result is trimmed and ends with
     * a single newline.
     */
    fun toText(blocks: List<Block>): String = blocks.joinToString("\n") { b ->
        when (b) {
            is Block.Heading -> "\n" + text(b.runs).uppercase()
            is Block.Para -> (if (b.bullet) "• " else "") + text(b.runs)
            is Block.PageBreak -> "\n" + "─".repeat(40)
            is Block.Table -> (if (b.name.isNotEmpty()) "\n" + b.name + "\n" else "") +
                b.rows.joinToString("\n") { it.joinToString("\t") }
        }
    }.trim() + "\n"

    /**
     * Blocks are separated by a blank line. Headings use one to six '#' by clamped level, page
     * breaks become a thematic break, and named tables get a "##" caption.
     */
    fun toMarkdown(blocks: List<Block>): String = blocks.joinToString("\n\n") { b ->
        when (b) {
            is Block.Heading -> "#".repeat(b.level.coerceIn(1, 6)) + " " + mdRuns(b.runs)
            is Block.Para -> (if (b.bullet) "- " else "") + mdRuns(b.runs)
            is Block.PageBreak -> "---"
            is Block.Table -> (if (b.name.isNotEmpty()) "## ${b.name}\n\n" else "") + mdTable(b.rows)
        }
    }.trim() + "\n"

    /**
     * Blank runs are returned unwrapped so no empty "****" markers appear. Underline has no
     * Markdown form and is dropped. Bold italic gives "***x***".
     */
    private fun mdRuns(runs: List<Run>) = runs.joinToString("") { r ->
        var s = r.text
        if (s.isBlank()) return@joinToString s
        if (r.b) s = "**$s**"
        if (r.i) s = "*$s*"
        s
    }

    /**
     * The first row is the header, and the separator has one "---|" per header cell. Pipes inside
     * cells are escaped and newlines flattened to spaces.
     */
    private fun mdTable(rows: List<List<String>>): String {
        if (rows.isEmpty()) return ""
        fun line(r: List<String>) = "| " + r.joinToString(" | ") { it.replace("|", "\\|").replace("\n", " ") } + " |"
        return (listOf(line(rows[0]), "|" + "---|".repeat(rows[0].size)) +
            rows.drop(1).map { line(it) }).joinToString("\n")
    }

    /** PDF paginado com StaticLayout (A4 aproximado: 595×842pt, 48pt de margem). */
    fun toPdf(blocks: List<Block>, out: File) {
        // The base style is 11pt black; spans override the size and style for headings and tables.
        val basePaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 11f; color = Color.BLACK }
        // Usable width is 595 minus two 48pt margins, which is 499pt.
        val contentWidth = 595 - 96
        // Cada PageBreak abre um novo trecho; cada trecho é paginado por linhas.
        val items = ArrayList<SpannableStringBuilder>()
        // items starts with one segment, so last() always has a target.
        fun cur() = items.last()
        // Applies each span exactly over the text just appended.
        fun add(sb: CharSequence, vararg spans: Any) {
            val from = cur().length
            cur().append(sb)
            spans.forEach { cur().setSpan(it, from, cur().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
        }
        items.add(SpannableStringBuilder())
        for (b in blocks) when (b) {
            is Block.PageBreak -> items.add(SpannableStringBuilder())
            is Block.Heading -> {
                // A blank line goes before each heading, and a newline after it ends the heading's
                // line.
                add("\n")
                val from = cur().length
                appendRuns(items, b.runs)
                cur().setSpan(StyleSpan(Typeface.BOLD), from, cur().length, 0)
                // Level 1 uses 20pt, level 2 uses 16pt, and any other level uses 13pt.
                cur().setSpan(AbsoluteSizeSpan(if (b.level == 1) 20 else if (b.level == 2) 16 else 13), from, cur().length, 0)
                add("\n")
            }
            is Block.Para -> {
                if (b.bullet) add("•  ")
                appendRuns(items, b.runs)
                add("\n")
            }
            is Block.Table -> {
                // A table name is written bold at 14pt after a blank line.
                if (b.name.isNotEmpty()) { add("\n"); add(b.name + "\n", StyleSpan(Typeface.BOLD), AbsoluteSizeSpan(14)) }
                val cols = b.rows.maxOfOrNull { it.size } ?: 0
                // Each column is as wide as its longest cell, capped at 30 and at least 1; for
                // example, ["id", "12345"] gives 5. Rows missing a column count as "".
                val widths = (0 until cols).map { c -> b.rows.maxOf { it.getOrElse(c) { "" }.length.coerceAtMost(30) }.coerceAtLeast(1) }
                for ((ri, row) in b.rows.withIndex()) {
                    // Cells are flattened to one line, cut to 30 characters, padded to the column
                    // width and joined with a box-drawing separator. Rows are set in 8pt
                    // monospace, with the first row bold.
                    add(row.mapIndexed { c, v -> v.replace('\n', ' ').take(30).padEnd(widths[c]) }.joinToString("  │ ") + "\n",
                        TypefaceSpan("monospace"), AbsoluteSizeSpan(8), *(if (ri == 0) arrayOf<Any>(StyleSpan(Typeface.BOLD)) else emptyArray<Any>()))
                }
                add("\n")
            }
        }

        // Each segment is laid out once and then sliced into pages by whole lines.
        val doc = PdfDocument()
        var pageNo = 0
        val pageHeight = 842
        val margin = 48
        // Usable height is 842 - 2*48 = 746pt.
        val usable = pageHeight - margin * 2
        for (item in items) {
            // Blank segments, such as the one between two consecutive PageBreaks, produce no page.
            if (item.isBlank()) continue
            val layout = StaticLayout.Builder.obtain(item, 0, item.length, basePaint, contentWidth)
                .setAlignment(Layout.Alignment.ALIGN_NORMAL).setLineSpacing(2f, 1f).build()
            var line = 0
            while (line < layout.lineCount) {
                val startTop = layout.getLineTop(line)
                var last = line
                // Adds lines while the bottom of the next line, measured from the top of this
                // page's first line, still fits in the usable height. A page always gets at least
                // one line, even if that line is taller.
                while (last + 1 < layout.lineCount &&
                    layout.getLineBottom(last + 1) - startTop <= usable) last++
                pageNo++
                val page = doc.startPage(PdfDocument.PageInfo.Builder(595, pageHeight, pageNo).create())
                // Shifts the layout so startTop sits at the top margin. For example, startTop 740
                // translates by 48 - 740 = -692. The clip then hides the lines that belong to
                // other pages.
                page.canvas.translate(margin.toFloat(), (margin - startTop).toFloat())
                page.canvas.clipRect(0, startTop, contentWidth, layout.getLineBottom(last))
                layout.draw(page.canvas)
                doc.finishPage(page)
                line = last + 1
            }
        }
        // A document with no drawn pages still gets one blank page, so the written PDF has a page.
        if (pageNo == 0) {
            val page = doc.startPage(PdfDocument.PageInfo.Builder(595, pageHeight, 1).create())
            doc.finishPage(page)
        }
        // The PdfDocument is closed in finally even when writing fails.
        try {
            FileOutputStream(out).use { doc.writeTo(it) }
        } finally {
            doc.close()
        }
    }

    /**
     * Runs are appended to the last segment. Bold and italic together use a single BOLD_ITALIC
     * span rather than two styles.
     */
    private fun appendRuns(items: MutableList<SpannableStringBuilder>, runs: List<Run>) {
        for (r in runs) {
            val spans = ArrayList<Any>()
            when {
                r.b && r.i -> spans.add(StyleSpan(Typeface.BOLD_ITALIC))
                r.b -> spans.add(StyleSpan(Typeface.BOLD))
                r.i -> spans.add(StyleSpan(Typeface.ITALIC))
            }
            if (r.u) spans.add(UnderlineSpan())
            val from = items.last().length
            items.last().append(r.text)
            spans.forEach { items.last().setSpan(it, from, items.last().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE) }
        }
    }

    // ── Despacho ──────────────────────────────────────────────────────────
    fun convert(ctx: Context, f: InFile, ext: String, work: File): List<File> {
        // The input is parsed once, before the target format is checked.
        val doc = read(ctx, f)
        // The default output is "<base>.<ext>" in work.
        val out = File(work, "${f.base}.$ext")
        fun tables(): List<Block.Table> = doc.filterIsInstance<Block.Table>()
        when (ext) {
            "pdf" -> { toPdf(doc, out); return listOf(out) }
            "txt" -> { out.writeText(toText(doc)); return listOf(out) }
            "html" -> { out.writeText(toHtml(doc, f.base)); return listOf(out) }
            "md" -> { out.writeText(toMarkdown(doc)); return listOf(out) }
            "csv" -> {
                // 1 planilha → 1 arquivo; várias → um CSV por aba (sufixo do nome).
                val ts = tables()
                // Zero or one table writes a single file with a byte-order mark. With no tables,
                // that file holds only the mark.
                if (ts.size <= 1)
                    out.writeText("\uFEFF" + ts.firstOrNull()?.let { convertCsv(it) }.orEmpty())
                else return ts.map { t ->
                    File(work, "${f.base} - ${Storage.safeName(t.name)}.csv").apply {
                        writeText("\uFEFF" + convertCsv(t))
                    }
                }
                return listOf(out)
            }
            "json" -> {
                val ts = tables()
                // One table gives an array of records. Any other count gives an object keyed by
                // table name, where a repeated name keeps the last table, and zero tables give an
                // empty object.
                if (ts.size == 1) out.writeText(recordsOf(ts[0]).toString(2))
                else out.writeText(JSONObject(ts.associate { it.name to recordsOf(it) }).toString(2))
                return listOf(out)
            }
        }
        // Unknown target extensions end here, after the input has already been read.
        throw ConvertException("Formato não suportado: $ext")
    }

    // Linhas viram registros {cabeçalho: valor}.
    private fun recordsOf(t: Block.Table): JSONArray {
        // The first row supplies the keys, with empty header cells named col1, col2 and so on by
        // position. Missing values become "", and with duplicate headers toMap keeps the last
        // column.
        val header = t.rows.firstOrNull() ?: return JSONArray()
        return JSONArray(t.rows.drop(1).map { row ->
            JSONObject(header.mapIndexed { i, h ->
                h.ifEmpty { "col${i + 1}" } to row.getOrElse(i) { "" }
            }.toMap())
        })
    }

    /**
     * Rows are joined with CRLF. Fields containing a comma, quote or newline are quoted with their
     * quotes doubled, so a"b becomes "a""b".
     */
    private fun convertCsv(t: Block.Table): String = t.rows.joinToString("\r\n") { row ->
        row.joinToString(",") { v ->
            if (v.any { it == ',' || it == '"' || it == '\n' }) "\"" + v.replace("\"", "\"\"") + "\"" else v
        }
    }
}
