/*
 * Converts one input file into a target format and writes the results into a work directory.
 * convert routes by input extension: office documents go to Office.convert, and PDFs are rendered
 * page by page at 150 dpi, with each page saved through writeImage. Still images are decoded and
 * re-encoded, and anything else is copied to a local file and run through Ffmpeg with arguments
 * from ffmpegArgs. Writers that cannot keep transparency use flatten to put pixels on white, and
 * every PDF writer maps 150 image pixels to one inch of page. The object holds no state, and each
 * call returns the files it wrote.
 */
package app.converter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfDocument
import android.graphics.pdf.PdfRenderer
import android.os.Build
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Engine de conversão: Bitmap (ImageDecoder + Canvas) para imagens
 * e FFmpeg para áudio/vídeo.
 */
object Media {

    // ---------- decode ----------
    fun decode(ctx: Context, f: InFile): Bitmap {
        // The software allocator matters because writeBmp reads rows with getPixels and flatten
        // draws onto a software Canvas, and a hardware bitmap supports neither.
        val src = ImageDecoder.createSource(ctx.contentResolver, f.uri)
        return ImageDecoder.decodeBitmap(src) { d, _, _ ->
            d.allocator = ImageDecoder.ALLOCATOR_SOFTWARE // bitmap em memória comum, não de hardware
            d.isMutableRequired = false
        }
    }

    fun imageSize(ctx: Context, f: InFile): Pair<Int, Int> {
        var w = 0; var h = 0
        val src = ImageDecoder.createSource(ctx.contentResolver, f.uri)
        // The header callback runs before any pixels are decoded, so w and h are captured from
        // info there.
        ImageDecoder.decodeBitmap(src) { d, info, _ ->
            w = info.size.width; h = info.size.height
            // A 1x1 target keeps the decode that still follows almost free.
            d.setTargetSize(1, 1) // só precisamos do tamanho
        }
        return w to h
    }

    // ---------- escrita ----------
    /** Achata transparência sobre branco (PNG com alfa -> JPEG/BMP). */
    private fun flatten(b: Bitmap): Bitmap {
        // A bitmap without alpha is returned as the same instance, so callers must not assume they
        // got a copy.
        if (!b.hasAlpha()) return b
        val out = Bitmap.createBitmap(b.width, b.height, Bitmap.Config.ARGB_8888)
        // Drawing with a null Paint blends source-over, so a half-transparent pixel becomes a mix
        // of its colour and white.
        Canvas(out).apply { drawColor(Color.WHITE); drawBitmap(b, 0f, 0f, null) }
        return out
    }

    fun writeImage(b: Bitmap, ext: String, out: File) {
        // ext is matched as written, lower case and without a dot. png and webp keep alpha, while
        // jpg, bmp and pdf are flattened first.
        when (ext) {
            "png" -> out.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
            "jpg" -> out.outputStream().use { flatten(b).compress(Bitmap.CompressFormat.JPEG, 92, it) }
            "webp" -> out.outputStream().use {
                // WEBP_LOSSY exists only from API 30. Older devices use the deprecated WEBP
                // constant, which is lossy at quality 90.
                val f = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Bitmap.CompressFormat.WEBP_LOSSY
                        else @Suppress("DEPRECATION") Bitmap.CompressFormat.WEBP
                b.compress(f, 90, it)
            }
            "bmp" -> writeBmp(flatten(b), out)
            "pdf" -> writePdf(listOf(b), out)
            else -> throw ConvertException("Formato não suportado: $ext")
        }
    }

    /** BMP 24-bit sem compressão, feito à mão (não há encoder nativo no Android). */
    private fun writeBmp(b: Bitmap, out: File) {
        val w = b.width; val h = b.height
        val rowBytes = w * 3
        // Each row is padded to a multiple of 4 bytes. For w=5, rowBytes is 15 and pad is 1. The
        // outer % 4 makes pad 0 when rowBytes is already aligned, for example w=4 gives 12 and pad
        // 0.
        val pad = (4 - rowBytes % 4) % 4
        val dataSize = (rowBytes + pad) * h
        // 54 is the 14-byte file header plus the 40-byte info header. For w=5 and h=2, dataSize is
        // 32 and fileSize is 86.
        val fileSize = 54 + dataSize
        val bb = ByteBuffer.allocate(fileSize).order(ByteOrder.LITTLE_ENDIAN)
        bb.put('B'.code.toByte()).put('M'.code.toByte())
        // Total size, a reserved zero, then the offset where pixel data starts.
        bb.putInt(fileSize); bb.putInt(0); bb.putInt(54)          // cabeçalho
        bb.putInt(40); bb.putInt(w); bb.putInt(h)                 // BITMAPINFOHEADER
        // One plane, 24 bits per pixel, compression 0 meaning uncompressed, then the pixel data
        // size.
        bb.putShort(1); bb.putShort(24); bb.putInt(0); bb.putInt(dataSize)
        // Horizontal and vertical resolution in pixels per metre, then zero for colours used and
        // important colours.
        bb.putInt(2835); bb.putInt(2835); bb.putInt(0); bb.putInt(0)
        val rowPx = IntArray(w)
        // A positive height in the header means rows are stored bottom-up, so the last image row
        // is written first.
        for (y in h - 1 downTo 0) {            // BMP é bottom-up, BGR
            // Only one row is read at a time, so no full-image IntArray is allocated.
            b.getPixels(rowPx, 0, w, 0, y, w, 1)
            for (p in rowPx) {
                // p is a packed ARGB int. Alpha is dropped, and the low byte (blue) is written
                // first.
                bb.put((p and 0xFF).toByte())            // B
                bb.put((p shr 8 and 0xFF).toByte())      // G
                bb.put((p shr 16 and 0xFF).toByte())     // R
            }
            repeat(pad) { bb.put(0) }
        }
        out.writeBytes(bb.array())
    }

    /** Uma página de PDF por imagem, 150 dpi. */
    fun writePdf(images: List<Bitmap>, out: File) {
        val doc = PdfDocument()
        try {
            images.forEachIndexed { i, raw ->
                val b = flatten(raw)
                // Pixels become points at 72 per inch with the image taken as 150 dpi, so 1500 px
                // gives 720 pt. The floor of 1 keeps a 1 px image from rounding to a zero-size
                // page.
                val pw = maxOf(1, (b.width * 72f / 150f).roundToInt())
                val ph = maxOf(1, (b.height * 72f / 150f).roundToInt())
                val page = doc.startPage(PdfDocument.PageInfo.Builder(pw, ph, i + 1).create())
                // A null source rect draws the whole bitmap scaled into the page rectangle, with
                // filtering.
                page.canvas.drawBitmap(b, null, Rect(0, 0, pw, ph), Paint(Paint.FILTER_BITMAP_FLAG))
                doc.finishPage(page)
            }
            out.outputStream().use { doc.writeTo(it) }
        } finally {
            // close runs even when writing fails, releasing the document's pages.
            doc.close()
        }
    }

    fun rotate(b: Bitmap, deg: Int): Bitmap {
        // Multiples of 360, negative ones included, return the same instance. Other angles create
        // a new bitmap sized to the rotated bounding box.
        if (deg % 360 == 0) return b
        val m = Matrix().apply { postRotate(deg.toFloat()) }
        return Bitmap.createBitmap(b, 0, 0, b.width, b.height, m, true)
    }

    /** PDF com montagem manual de páginas, uma imagem por vez e em caixa
     *  limitada. */
    fun imagesToPdf(load: List<() -> Bitmap>, out: File, progress: (Float) -> Unit) {
        // load holds factories, so only one source bitmap is created and held per iteration.
        val doc = PdfDocument()
        try {
            load.forEachIndexed { i, mk ->
                var bmp = flatten(mk())
                // Reduz antes de rasterizar a folha: lado maior até 3000 px
                val maxSide = 3000
                if (maxOf(bmp.width, bmp.height) > maxSide) {
                    // A 6000x4000 image gives k=0.5 and becomes 3000x2000, which is then a
                    // 1440x960 pt page.
                    val k = maxSide / maxOf(bmp.width, bmp.height).toFloat()
                    bmp = Bitmap.createScaledBitmap(
                        bmp,
                        (bmp.width * k).roundToInt(),
                        (bmp.height * k).roundToInt(), true
                    )
                }
                val pw = maxOf(1, (bmp.width * 72f / 150f).roundToInt())
                val ph = maxOf(1, (bmp.height * 72f / 150f).roundToInt())
                val page = doc.startPage(PdfDocument.PageInfo.Builder(pw, ph, i + 1).create())
                page.canvas.drawBitmap(bmp, null, Rect(0, 0, pw, ph), Paint(Paint.FILTER_BITMAP_FLAG))
                doc.finishPage(page)
                // The bitmap is recycled only after finishPage, once the page no longer needs it.
                bmp.recycle()
                // With 3 images, progress reports 1/3, 2/3 and then 1.
                progress((i + 1f) / load.size)
            }
            out.outputStream().use { doc.writeTo(it) }
        } finally {
            doc.close()
        }
    }

    /**
     * Any mode other than "stretch" or "fill" is treated as fit. stretch ignores the aspect ratio.
     */
    fun resize(b: Bitmap, w: Int, h: Int, mode: String): Bitmap = when (mode) {
        "stretch" -> Bitmap.createScaledBitmap(b, w, h, true)
        "fill" -> {
            // fill scales so the image covers the box, then crops the centre. Going from 400x200
            // to 100x100 gives s=0.5, scales to 200x100, and crops at x=50, y=0. The min calls
            // keep the crop inside the scaled bitmap if rounding leaves it short.
            val s = max(w.toFloat() / b.width, h.toFloat() / b.height)
            val sw = max(1, (b.width * s).roundToInt()); val sh = max(1, (b.height * s).roundToInt())
            val scaled = Bitmap.createScaledBitmap(b, sw, sh, true)
            Bitmap.createBitmap(scaled, (sw - w) / 2, (sh - h) / 2, min(w, sw), min(h, sh))
        }
        else -> { // fit
            // fit scales so the whole image lies inside the box, so 400x200 into 100x100 gives
            // 100x50.
            val s = min(w.toFloat() / b.width, h.toFloat() / b.height)
            Bitmap.createScaledBitmap(b, max(1, (b.width * s).roundToInt()),
                max(1, (b.height * s).roundToInt()), true)
        }
    }

    // ---------- PDF ----------
    fun pdfPages(ctx: Context, f: InFile, ext: String, workDir: File, progress: (Float) -> Unit): List<File> {
        val pfd = ctx.contentResolver.openFileDescriptor(f.uri, "r") ?: throw ConvertException("Não abriu o PDF")
        val outs = mutableListOf<File>()
        PdfRenderer(pfd).use { r ->
            for (i in 0 until r.pageCount) {
                // Each page is closed before the next one opens, because PdfRenderer allows only
                // one open page at a time.
                r.openPage(i).use { page ->
                    val scale = 150f / 72f // 150 dpi
                    // Page sizes are in points, so a 612x792 pt page renders to 1275x1650 px.
                    val w = (page.width * scale).roundToInt(); val h = (page.height * scale).roundToInt()
                    // render leaves the bitmap's existing content where the page paints nothing,
                    // so the white fill keeps png and webp output from being transparent.
                    val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
                    page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                    // A single-page PDF keeps the bare base name. Longer ones get a 1-based page
                    // suffix.
                    val name = if (r.pageCount == 1) "${f.base}.$ext" else "${f.base} - pág ${i + 1}.$ext"
                    val dst = File(workDir, name)
                    writeImage(bmp, ext, dst)
                    outs += dst
                }
                progress((i + 1f) / r.pageCount)
            }
        }
        return outs
    }

    // ---------- FFmpeg ----------
    fun ffmpegArgs(ctx: Context, input: File, out: File, ext: String): List<String> {
        // Each codec choice below prefers an external encoder when the build lists it and
        // otherwise falls back to FFmpeg's built-in one.
        val enc = Ffmpeg.encoders(ctx)
        fun has(e: String) = e in enc
        // Ambas as dimensões PARES (x264 e yuv420p reclamam de
        // dimensão ímpar); trunc(/2)*2 arredonda para baixo.
        val even = listOf("-vf", "scale=trunc(iw/2)*2:trunc(ih/2)*2", "-pix_fmt", "yuv420p")
        val h264 = when {
            has("libx264") -> listOf("-c:v", "libx264", "-preset", "veryfast", "-crf", "23")
            has("h264_mediacodec") -> listOf("-c:v", "h264_mediacodec", "-b:v", "6M")
            else -> listOf("-c:v", "mpeg4", "-q:v", "3") // nativo
        }
        val lameMp3 = if (has("libmp3lame")) "libmp3lame" else "mp3"
        val aAac = listOf("-c:a", "aac", "-b:a", "160k") // nativo
        val opus = if (has("libopus")) listOf("-c:a", "libopus", "-b:a", "128k")
                   else listOf("-c:a", "opus", "-strict", "-2", "-ar", "48000") // opus nativo precisa 48kHz
        val vorbis = if (has("libvorbis")) listOf("-c:a", "libvorbis", "-q:a", "5")
                   else listOf("-c:a", "vorbis", "-strict", "-2")               // vorbis nativo é experimental
        // Codecs rápidos para celular
        val vp9fast = if (has("libvpx-vp9")) listOf("-c:v", "libvpx-vp9", "-deadline", "realtime",
            "-cpu-used", "8", "-row-mt", "1", "-crf", "34", "-b:v", "0")
            else listOf("-c:v", "libvpx", "-b:v", "2M")
        val audio = mapOf(
            "mp3" to listOf("-c:a", lameMp3, "-q:a", "2"),
            "m4a" to aAac, "aac" to aAac,
            "wav" to listOf("-c:a", "pcm_s16le"),
            "flac" to listOf("-c:a", "flac"),
            "ogg" to vorbis,
            "opus" to opus,
        )

        val common = listOf("-i", input.absolutePath)
        // "in audio" checks the map's keys. "-vn" drops video, and the trailing "?" lets the audio
        // map match nothing without an error.
        val body = when (ext) {
            in audio -> common + listOf("-vn", "-map", "0:a:0?") + audio.getValue(ext)
            "gif" -> common + listOf(
                // fps baixo + largura capada = GIF menor e encode mais rápido
                "-vf", "fps=12,scale='min(720,iw)':-2:flags=lanczos,split[x][y];[x]palettegen[p];[y][p]paletteuse",
                "-loop", "0",
            )
            in listOf("mp4", "mov", "mkv") -> common +
                listOf("-map", "0:v:0", "-map", "0:a:0?") +
                h264 + even + aAac + (if (ext == "mp4") listOf("-movflags", "+faststart") else emptyList())
            "webm" -> common +
                listOf("-map", "0:v:0", "-map", "0:a:0?") +
                vp9fast + even + (if (has("libopus")) listOf("-c:a", "libopus", "-b:a", "128k")
                                  else listOf("-c:a", "libvorbis"))
            "avi" -> common +
                listOf("-map", "0:v:0", "-map", "0:a:0?",
                       "-c:v", "mpeg4", "-q:v", "3", "-vtag", "xvid") + even +
                listOf("-c:a", if (has("libmp3lame")) "libmp3lame" else "aac")
            else -> throw ConvertException("Formato não suportado: $ext")
        }
        // The output path must come last, because FFmpeg treats the final argument as the output
        // file.
        return body + out.absolutePath
    }

    // ---------- roteador principal ----------
    fun convert(ctx: Context, f: InFile, ext: String, workDir: File, cancel: () -> Boolean, progress: (Float) -> Unit): List<File> {
        // Only the image and FFmpeg branches write outFile. The office and PDF branches choose
        // their own names.
        val outFile = File(workDir, "${f.base}.$ext")
        return when {
            // Branch order matters. An image asked to become gif or a video format skips the image
            // branch and goes to FFmpeg.
            Office.handles(f.ext) -> { // documentos de escritório
                val outs = Office.convert(ctx, f, ext, workDir)
                progress(1f); outs
            }
            f.ext in Formats.PDF_IN -> pdfPages(ctx, f, ext, workDir, progress)
            // This branch never calls progress, and only the FFmpeg branch receives cancel.
            f.ext in Formats.IMAGE_IN && ext != "gif" && ext !in Formats.VIDEO_OUT -> {
                writeImage(decode(ctx, f), ext, outFile); listOf(outFile)
            }
            else -> { // áudio/vídeo pelo FFmpeg
                val local = Storage.toCache(ctx, f)
                try {
                    Ffmpeg.run(ctx, ffmpegArgs(ctx, local, outFile, ext), cancel, progress)
                } finally { local.delete() }
                listOf(outFile)
            }
        }
    }
}
