/*
 * Decides which output formats each input file extension can be converted to, grouped under
 * Portuguese category labels. targets builds the groups for one extension from the fixed input and
 * output sets here and in Office. commonTargets intersects those groups across several files while
 * keeping the first file's order. norm folds spelling variants onto one name before comparing, and
 * categoryOf places an extension back into a group.
 */
package app.converter

object Formats {

    val IMAGE_IN = setOf("png", "jpg", "jpeg", "jfif", "webp", "bmp", "gif", "heic", "heif", "avif")
    val IMAGE_OUT = listOf("jpg", "png", "webp", "bmp")
    val PDF_IN = setOf("pdf")
    val AUDIO_IN = setOf(
        "mp3", "wav", "flac", "ogg", "oga", "m4a", "aac", "opus", "wma",
        "aiff", "aif", "amr", "ac3", "mka", "3ga", "weba"
    )
    val AUDIO_OUT = listOf("mp3", "m4a", "wav", "flac", "ogg", "opus", "aac")
    val VIDEO_IN = setOf(
        "mp4", "mkv", "avi", "mov", "webm", "wmv", "flv", "m4v",
        "mpg", "mpeg", "3gp", "ts", "mts", "m2ts"
    )
    val VIDEO_OUT = listOf("mp4", "mkv", "webm", "mov", "avi")

    /**
     * Short labels keyed by output extension; an extension missing here has no label.
     */
    val DESC = mapOf(
        "png" to "Sem perdas",
        "jpg" to "Foto, leve",
        "webp" to "Web, leve",
        "bmp" to "Bitmap",
        "gif" to "Animação",
        "pdf" to "Documento",
        "mp4" to "Vídeo padrão",
        "mkv" to "Matroska",
        "webm" to "Web",
        "mov" to "QuickTime",
        "avi" to "Clássico",
        "mp3" to "Universal",
        "m4a" to "AAC / Apple",
        "wav" to "Sem compressão",
        "flac" to "Sem perdas",
        "ogg" to "Vorbis",
        "opus" to "Leve, voz",
        "aac" to "AAC",
        "html" to "Página web",
        "txt" to "Texto puro",
        "md" to "Markdown",
        "csv" to "Tabela texto",
        "json" to "Dados",
    )

    /**
     * Variant spellings mapped to a single name, so a source file's own format is recognised and
     * removed from its targets; e.g. jpeg and jfif both become jpg.
     */
    private val ALIAS = mapOf("jpeg" to "jpg", "jfif" to "jpg", "heif" to "heic", "aif" to "aiff", "mpeg" to "mpg", "oga" to "ogg")

    fun norm(ext: String) = ALIAS[ext] ?: ext
    fun isImage(ext: String) = ext in IMAGE_IN

    /** Destinos possíveis a partir de uma extensão, agrupados por categoria. */
    fun targets(ext: String): List<Pair<String, List<String>>> {
        // Lowercased first because every set here holds lowercase names; an unknown extension
        // matches no branch and yields an empty list.
        val e = ext.lowercase()
        val groups = mutableListOf<Pair<String, List<String>>>()
        if (e in IMAGE_IN) {
            groups += "Imagem" to IMAGE_OUT
            groups += "Documento" to listOf("pdf")
            if (e == "gif") groups += "Vídeo" to listOf("mp4", "webm")
        }
        if (e in PDF_IN) groups += "Imagem" to listOf("png", "jpg", "webp")
        // Video sources also offer gif and every audio output.
        if (e in VIDEO_IN) {
            groups += "Vídeo" to VIDEO_OUT
            groups += "Imagem" to listOf("gif")
            groups += "Áudio" to AUDIO_OUT
        }
        if (e in AUDIO_IN) groups += "Áudio" to AUDIO_OUT
        if (e in Office.DOC_IN) groups += "Documento" to Office.DOC_OUT
        if (e in Office.SLIDE_IN) groups += "Documento" to Office.SLIDE_OUT
        if (e in Office.SHEET_IN) {
            groups += "Documento" to listOf("pdf", "html", "md")
            groups += "Planilha / Dados" to listOf("csv", "json")
        }
        val norm = norm(e)
        // Drops the source's own format and any group left empty: for "JPEG" the Imagem group
        // becomes png, webp, bmp and Documento keeps pdf.
        return groups.map { (cat, exts) -> cat to exts.filter { it != norm } }.filter { it.second.isNotEmpty() }
    }

    /** Interseção dos destinos de vários arquivos. */
    fun commonTargets(exts: List<String>): List<Pair<String, List<String>>> {
        if (exts.isEmpty()) return emptyList()
        // Normalised source extensions; its size tells whether the selection mixes formats.
        val extSet = exts.map { norm(it.lowercase()) }.toSet()
        // Each file's reachable formats plus its own format, so that with mixed sources a format
        // one file already has can still be offered as a target for the others.
        val sets = exts.map { e -> val set = mutableSetOf<String>(); targets(e).forEach { (_, l) -> set.addAll(l) }; set += norm(e.lowercase()); set }
        val common = sets.reduce<Set<String>, MutableSet<String>> { a, b -> a intersect b }
        // Ordena pelas categorias do primeiro arquivo, mas inclui destinos comuns com categoria correta
        val base = targets(exts.first()).toMutableList()
        if (extSet.size > 1) {
            // cross-category common targets
            for (t in extSet) {
                if (t in common) {
                    val cat = categoryOf(t)
                    // A common source format not yet listed is appended to the first file's group
                    // of its category; if the first file has no such group it is left out.
                    if (base.none { t in it.second }) {
                        val idx = base.indexOfFirst { it.first == cat }
                        if (idx >= 0) base[idx] = base[idx].first to base[idx].second + t
                    }
                }
            }
        }
        // Keeps only formats reachable from every file, and when all files share one format that
        // format is removed. E.g. png and jpg give a common set of png, jpg, webp, bmp, pdf, so
        // the result is Imagem jpg, webp, bmp, png and Documento pdf.
        return base.map { (cat, exts) ->
            cat to exts.filter { it in common && (extSet.size != 1 || it !in extSet) }
        }.filter { it.second.isNotEmpty() }
    }

    /**
     * The order of checks matters: gif counts as Imagem, and anything not matched, such as mp4 or
     * mkv, falls through to Vídeo.
     */
    fun categoryOf(ext: String): String = when {
        ext in IMAGE_OUT || ext == "gif" -> "Imagem"
        ext == "pdf" || ext == "html" || ext == "txt" || ext == "md" -> "Documento"
        ext == "csv" || ext == "json" -> "Planilha / Dados"
        ext in AUDIO_OUT -> "Áudio"
        else -> "Vídeo"
    }
}
