/*
 * Turns a pasted link into saved files. probe asks yt-dlp for a JSON description of the link and
 * falls back to Gallery image URLs when that throws a DownloadException. The resulting DlInfo
 * drives download, which sends image posts to downloadImages and everything else through a yt-dlp
 * request built from kind, format and height. It can then trim each file with Ffmpeg and passes
 * every output to Storage.save. Each run works in its own timestamped cache folder that is deleted
 * afterwards. yt-dlp errors are turned by friendly into Portuguese messages carried by
 * DownloadException, and cancel stops a run by the processId given to download.
 */
package app.converter

import android.content.Context
import android.graphics.ImageDecoder
import com.yausername.youtubedl_android.YoutubeDL
import com.yausername.youtubedl_android.YoutubeDLRequest
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** Link downloads: yt-dlp for video and audio, [Gallery] for image posts,
 *  with optional joining of the images into one PDF. */
object Downloader {

    /** Known sites and the URL patterns that identify them; the name is the
     *  site label shown for a link. */
    val SITES = listOf(
        "YouTube" to Regex("(youtube\\.com|youtu\\.be)", RegexOption.IGNORE_CASE),
        "TikTok" to Regex("tiktok\\.com", RegexOption.IGNORE_CASE),
        "Instagram" to Regex("instagram\\.com", RegexOption.IGNORE_CASE),
        "Facebook" to Regex("(facebook\\.com|fb\\.watch|fb\\.com)", RegexOption.IGNORE_CASE),
        "X" to Regex("(twitter\\.com|\\bx\\.com)", RegexOption.IGNORE_CASE),
        "Reddit" to Regex("(reddit\\.com|redd\\.it)", RegexOption.IGNORE_CASE),
    )

    val VIDEO = listOf("mp4", "mkv", "webm", "mov")
    val AUDIO = listOf("mp3", "m4a", "opus", "wav", "flac")
    /**
     * These are the format names per kind; "original" and "pdf" are the two fmt values
     * downloadImages treats specially.
     */
    val IMAGE = listOf("original", "jpg", "png", "webp", "pdf")

    fun siteOf(url: String): String? = SITES.firstOrNull { it.second.containsMatchIn(url) }?.first

    /** Pulls a URL out of a pasted share sentence ("check this https://x.com/…"). */
    fun findUrl(text: String?): String? {
        // Null, empty or whitespace-only text yields null.
        if (text.isNullOrBlank()) return null
        // Only the first http or https run up to whitespace is taken; a text with several links
        // yields the first.
        val m = Regex("https?://\\S+").find(text) ?: return null
        return m.value.trimEnd(')', '.', ',', ';', '\'', '"')
    }

    /**
     * Maps an exception to a user message by substring checks on its lowercased text, tested in
     * order so the first branch wins: a message with both "private" and "404" gets the login text.
     * Unmatched messages fall back to their first non-blank line, cut to 200 characters.
     */
    fun friendly(e: Throwable): String {
        // The "ERROR: " prefix is dropped for both matching and the fallback text; a null message
        // falls back to the class name.
        val raw = (e.message ?: e.javaClass.simpleName).replace("ERROR: ", "")
        val txt = raw.lowercase()
        return when {
            "login" in txt || "cookies" in txt || "private" in txt ->
                "Esse conteúdo é privado ou exige login, e não dá para baixar sem entrar na conta."
            "404" in txt || "not found" in txt || "unavailable" in txt || "does not exist" in txt ->
                "Esse link não existe mais ou o conteúdo foi removido."
            "unsupported url" in txt || "[generic]" in txt ->
                "Link não reconhecido. Use um link de YouTube, TikTok, Instagram, Facebook, X ou Reddit."
            "no video" in txt ->
                "Esse post não tem vídeo."
            "unable to download" in txt || "timed out" in txt || "network" in txt || "resolve host" in txt ->
                "Não foi possível acessar o site. Verifique a internet e tente de novo."
            else -> raw.lineSequence().firstOrNull { it.isNotBlank() }?.take(200) ?: "Erro desconhecido"
        }
    }

    /** Blocking: returns video metadata, or image-gallery metadata when the URL is a
     *  post with no video, or throws a friendly DownloadException. */
    fun probe(ctx: Context, url: String): DlInfo {
        // Video/audio through yt-dlp first…
        try {
            // A DownloadException from probeVideo, including its no-streams case, triggers the
            // gallery lookup; other exception types pass straight through.
            return probeVideo(url)
        } catch (e: DownloadException) {
            // …and when that fails, look for images in the post.
            val urls = runCatching { Gallery.imageUrls(ctx, url) }.getOrNull().orEmpty()
            // Gallery errors are swallowed by runCatching, so when no images are found the caller
            // sees the original yt-dlp message.
            if (urls.isEmpty()) throw e
            // For an image post, duration is 0, heights is empty, the first image URL serves as
            // thumbnail, and count is the image total, e.g. 3 URLs give "Post com 3 imagens".
            return DlInfo(
                url = url,
                site = siteOf(url) ?: "Link",
                title = if (urls.size == 1) "Post com 1 imagem" else "Post com ${urls.size} imagens",
                uploader = "",
                duration = 0,
                thumbnail = urls.first(),
                kinds = listOf("image"),
                heights = emptyList(),
                count = urls.size,
            )
        }
    }

    private fun probeVideo(url: String): DlInfo {
        val req = YoutubeDLRequest(url).apply {
            // -J makes yt-dlp print one JSON document describing the link and any playlist entries
            // instead of downloading.
            addOption("-J")
            addOption("--no-warnings")
            // A watch link inside a playlist is reduced to the one video, and other links are
            // capped at 50 entries. download applies the same rule, so the probed count matches
            // what is fetched.
            if (isYoutubeVideoInList(url)) addOption("--no-playlist") else addOption("--playlist-end", "50")
        }
        // A failed run and unparsable output both become a DownloadException with friendly text,
        // which is what lets probe try the gallery.
        val root = try {
            JSONObject(YoutubeDL.getInstance().execute(req).out)
        } catch (e: Exception) {
            throw DownloadException(friendly(e))
        }
        // Playlists and multi-post URLs come back as a list of entries.
        val entries = root.optJSONArray("entries")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }
        }
        // Without entries, the root object is the single item. An empty entries array leaves
        // videos empty, so first falls back to root and count is 0.
        val videos = entries ?: listOf(root)
        val first = videos.firstOrNull() ?: root
        var hasVideo = false
        var hasAudio = false
        // This descending set collapses duplicate heights, and take(8) later keeps the eight
        // largest, e.g. 2160, 1080, 1080, 720 gives [2160, 1080, 720].
        val heights = sortedSetOf<Int>(Comparator { a, b -> b.compareTo(a) })
        for (entry in videos) {
            val formats = entry.optJSONArray("formats") ?: JSONArray()
            // Entry with a direct url and no format list counts as both video and audio, unless it
            // is a picture (a direct image link), which is left to the gallery.
            if (formats.length() == 0 && entry.has("url") && !Formats.isImage(entry.optString("ext"))) { hasVideo = true; hasAudio = true }
            for (i in 0 until formats.length()) {
                val f = formats.getJSONObject(i)
                val v = f.optString("vcodec", "none")
                val a = f.optString("acodec", "none")
                // A missing vcodec defaults to "none", and an empty string is also treated as no
                // video stream.
                if (v != "none" && v.isNotEmpty()) {
                    val h = f.optInt("height", 0)
                    // Heights below 144, or missing (0), still mark video but are not offered as
                    // choices.
                    if (h >= 144) heights.add(h)
                    hasVideo = true
                }
                if (a != "none" && a.isNotEmpty()) hasAudio = true
            }
        }
        // An entry with neither kind of stream, or an empty entries list, ends here and sends
        // probe to the gallery.
        if (!hasVideo && !hasAudio) {
            // No playable streams at all.
            throw DownloadException("Esse post não tem vídeo nem áudio para baixar.")
        }
        val site = siteOf(url) ?: root.optString("extractor_key", "Link")
        // The title comes from the root, then the first entry, then "Post"; duration and thumbnail
        // below come from the first entry only.
        val rawTitle = root.optString("title").ifBlank { first.optString("title") }.ifBlank { "Post" }
        // Runs of whitespace, including newlines, become one space, and the title is cut to 140
        // characters.
        return DlInfo(
            url = url,
            site = site,
            title = rawTitle.replace(Regex("\\s+"), " ").take(140),
            uploader = root.optString("uploader").ifBlank { first.optString("uploader") },
            duration = first.optDouble("duration", 0.0).toInt(),
            thumbnail = first.optString("thumbnail"),
            kinds = buildList { if (hasVideo) add("video"); if (hasAudio) add("audio") },
            heights = heights.take(8),
            count = videos.size,
        )
    }

    /** A YouTube watch link that also carries a playlist id: only the one video is wanted. */
    private fun isYoutubeVideoInList(url: String): Boolean =
        siteOf(url) == "YouTube" && url.contains("list=") && url.contains("watch?")

    /**
     * Builds a yt-dlp format selector whose "/" alternatives are tried left to right. A height of
     * 0 or less means no cap, and the final bare "b" accepts any best file when nothing fits the
     * height, e.g. webm at 720 gives
     * "bv*[height<=720][ext=webm]+ba[ext=webm]/bv*[height<=720]+ba/b[height<=720]/b".
     */
    private fun selector(fmt: String, height: Int): String {
        val h = if (height > 0) "[height<=$height]" else ""
        return when (fmt) {
            "mp4", "mov" -> "bv*$h[vcodec^=avc1]+ba[acodec^=mp4a]/bv*$h[ext=mp4]+ba[ext=m4a]/bv*$h+ba/b$h/b"
            "webm" -> "bv*$h[ext=webm]+ba[ext=webm]/bv*$h+ba/b$h/b"
            else -> "bv*$h+ba/b$h/b"
        }
    }

    /**
     * Downloads [info] and returns the saved outputs.
     * Images go through the gallery client; videos/audio through yt-dlp,
     * with an optional FFmpeg trim to [section].
     */
    fun download(
        ctx: Context, info: DlInfo, kind: String, fmt: String, height: Int,
        processId: String, cancel: () -> Boolean, section: Pair<Int, Int>? = null,
        progress: (Float, String) -> Unit,
    ): List<OutFile> {
        // This is a per-call folder under the cache. It is removed on yt-dlp or trim failure, on
        // cancellation, and after saving.
        val work = File(ctx.cacheDir, "dl/${System.currentTimeMillis()}").apply { mkdirs() }
        // Image posts return here; downloadImages deletes the folder itself in its finally block.
        if (kind == "image") return downloadImages(ctx, info, fmt, work, cancel, progress)

        val req = YoutubeDLRequest(info.url).apply {
            // Names are the title cut to 100 bytes plus the id in brackets; --restrict-filenames
            // replaces spaces with underscores, which the save step turns back into spaces.
            addOption("-o", "${work.absolutePath}/%(title).100B [%(id)s].%(ext)s")
            addOption("--no-warnings")
            addOption("--no-mtime")
            addOption("--restrict-filenames")
            if (isYoutubeVideoInList(info.url)) {
                addOption("--no-playlist")
            } else {
                addOption("--playlist-end", "50")
            }
            // Audio takes the best audio-only stream, or the best single file, and extracts it to
            // fmt; only mp3 gets a fixed 192K quality.
            if (kind == "audio") {
                addOption("-f", "ba/b")
                addOption("-x")
                addOption("--audio-format", fmt)
                if (fmt == "mp3") addOption("--audio-quality", "192K")
            } else {
                // Merging and recoding into fmt give the output the chosen container even when the
                // selector falls back to another file type.
                addOption("-f", selector(fmt, height))
                addOption("--merge-output-format", fmt)
                addOption("--recode-video", fmt)
            }
        }
        try {
            YoutubeDL.getInstance().execute(req, processId) { pct, eta, line ->
                val phase = when {
                    line.contains("[Merger]") || line.contains("[VideoConvertor]") -> "Finalizando…"
                    line.contains("[ExtractAudio]") -> "Convertendo…"
                    // For example, pct 42.7 with eta 125 gives "42%  ·  2:05 restantes".
                    pct > 0 -> "${pct.toInt()}%" + (if (eta > 0) "  ·  ${eta / 60}:${String.format("%02d", eta % 60)} restantes" else "")
                    else -> ""
                }
                // Progress stays below 1 and is scaled to leave room for later steps: at most 0.75
                // when a trim follows, else 0.92, so 50% with a section reports 0.375.
                progress((pct / 100f).coerceIn(0f, 0.99f) * (if (section != null) 0.75f else 0.92f), phase)
            }
        } catch (e: YoutubeDL.CanceledException) {
            // Cancellation is rethrown unchanged rather than wrapped, so callers can tell it apart
            // from a failure.
            work.deleteRecursively()
            throw e
        } catch (e: Exception) {
            work.deleteRecursively()
            throw DownloadException(friendly(e))
        }

        // Only non-empty, finished files count; ".part" leftovers are excluded, and sorting by
        // name gives a stable order.
        var outs = work.listFiles()?.filter { it.isFile && it.length() > 0 && !it.name.endsWith(".part") }
            ?.sortedBy { it.name } ?: emptyList()
        if (outs.isEmpty()) { work.deleteRecursively(); throw DownloadException("O download terminou sem gerar arquivo.") }

        // Section trim, per file, through the bundled FFmpeg.
        if (section != null) {
            // The section holds start and end seconds; -t gets the length, so (90, 150) cuts 60
            // seconds into "… (1m30s-2m30s).mp4".
            val (s, e) = section
            outs = outs.map { f ->
                progress(0.78f, "Cortando o trecho…")
                val trimmed = File(work, "${f.nameWithoutExtension} (${formatTag(s)}-${formatTag(e)}).${f.extension}")
                val args = listOf("-ss", "$s", "-t", "${e - s}") +
                    Media.ffmpegArgs(ctx, f, trimmed, f.extension)
                // Trim progress runs from 0.78 to 0.95; on failure the work folder is removed and
                // the error rethrown.
                runCatching { Ffmpeg.run(ctx, args, cancel) { p -> progress(0.78f + p * 0.17f, "Cortando o trecho…") } }
                    .onFailure { work.deleteRecursively() }.getOrThrow()
                // The untrimmed source is deleted, so the list now holds only trimmed files.
                f.delete()
                trimmed
            }
        }

        progress(0.96f, "Salvando…")
        // Underscores, including those from --restrict-filenames, become spaces in the saved name.
        val results = outs.map { f ->
            val name = f.name.replace('_', ' ')
            Storage.save(ctx, f, name)
        }
        work.deleteRecursively()
        return results
    }

    /**
     * Minutes are unpadded, seconds have two digits, and hours appear only when nonzero, e.g. 3725
     * gives "1h2m05s".
     */
    private fun formatTag(sec: Int): String {
        val h = sec / 3600
        val m = (sec % 3600) / 60
        val s = sec % 60
        return (if (h > 0) "${h}h" else "") + "${m}m" + "%02d".format(s) + "s"
    }

    private fun downloadImages(
        ctx: Context, info: DlInfo, fmt: String, dir: File,
        cancel: () -> Boolean, progress: (Float, String) -> Unit,
    ): List<OutFile> {
        progress(0.03f, "Buscando imagens…")
        val saved = mutableListOf<OutFile>()
        try {
            // info.count, the number of images found during probe, is passed along with the cancel
            // check and the progress callback.
            val files = Gallery.download(ctx, info.url, dir, info.count, cancel, progress)
            if (files.isEmpty()) throw DownloadException("Não foi possível baixar as imagens (o post pode ser privado ou exigir login).")

            if (fmt == "pdf") {
                progress(0.95f, "Juntando em um PDF…")
                // Only files whose extension is in Formats.IMAGE_IN become pages, and the file
                // name counts those, e.g. "Reddit - 3 imagens.pdf".
                val imgs = files.filter { it.extension.lowercase() in Formats.IMAGE_IN }
                val pdf = File(dir, Storage.safeName("${info.site} - ${imgs.size} ${if (imgs.size == 1) "imagem" else "imagens"}") + ".pdf")
                // Each page is passed as a lambda, so decoding waits until imagesToPdf calls it.
                // The software allocator avoids hardware bitmaps, whose pixels cannot be drawn or
                // read in software.
                Media.imagesToPdf(imgs.map {
                    { ImageDecoder.decodeBitmap(ImageDecoder.createSource(it)) { d, _, _ -> d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE } }
                }, pdf) { }
                saved += Storage.save(ctx, pdf, pdf.name)
                return saved
            }
            files.forEachIndexed { i, f0 ->
                var f = f0
                val src = f.extension.lowercase()
                // Conversion happens only when a specific format was chosen, the normalized source
                // extension differs from it, and the source is a listed input type; other files
                // are saved as downloaded.
                if (fmt != "original" && Formats.norm(src) != fmt && src in Formats.IMAGE_IN) {
                    progress(0.95f, "Convertendo ${i + 1} de ${files.size}…")
                    val bmp = ImageDecoder.decodeBitmap(ImageDecoder.createSource(f)) { d, _, _ -> d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE }
                    val out = File(dir, "${f.nameWithoutExtension}.$fmt")
                    Media.writeImage(bmp, fmt, out)
                    f = out
                }
                saved += Storage.save(ctx, f, f.name)
            }
        } finally {
            // This cleanup runs on success, cancellation and failure, after every Storage.save
            // call in the block has finished.
            dir.deleteRecursively()
        }
        return saved
    }

    /** Cancel a running download by its yt-dlp process id. */
    fun cancel(processId: String): Boolean = YoutubeDL.getInstance().destroyProcessById(processId)
}
