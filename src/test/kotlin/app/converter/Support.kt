/*
 * Shared helpers for the Robolectric tests. They provide the application and a cache folder for
 * inputs, builders for PNG images, ffmpeg-made media and zip files, and readers for outputs saved
 * behind content uris. await pumps the main looper until the view model is idle. Site serves fixed
 * bytes over local HTTP for the link and update tests.
 */
package app.converter

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import app.converter.stubs.Phone
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.robolectric.RuntimeEnvironment

/** Helpers of the tests: the app, files the tests make, a local site, and what the app saved. */
object Support {
    fun app() = RuntimeEnvironment.getApplication() as App

    /**
     * Inputs go under cacheDir/test-in, and mkdirs runs on every call so the folder exists before
     * any write.
     */
    fun dir(): File = File(app().cacheDir, "test-in").apply { mkdirs() }

    /** Runs the main looper until the view model has no job, link reading or update under way. */
    fun await(vm: MainViewModel, tick: () -> Unit = {}) = Phone.until(tick = tick) { !vm.busy && !vm.dlLoading && !vm.updating }

    fun image(name: String, w: Int = 60, h: Int = 40, color: Int = 0xFF2266CC.toInt()): File {
        // The pixel at (0,0) is always red over the fill colour, so tests can check corners and
        // orientation after a job.
        val b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(color); setPixel(0, 0, 0xFFFF0000.toInt()) }
        return File(dir(), name).apply { outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    }

    /** A file made by Debian's ffmpeg from a lavfi source. */
    fun ffmpeg(name: String, vararg args: String): File {
        val out = File(dir(), name)
        // -y overwrites an existing output and -v error limits logging to errors. The output path
        // comes last, and inheritIO sends ffmpeg's messages to the test output.
        val p = ProcessBuilder(listOf("/usr/bin/ffmpeg", "-v", "error", "-y") + args + out.absolutePath).inheritIO().start()
        // A non-zero exit fails at once with the file name.
        check(p.waitFor() == 0) { "ffmpeg failed for $name" }
        return out
    }

    /**
     * Pairs a 160x120, 10 fps test pattern with a sine tone, each the given number of seconds
     * long, encoded as H.264 and AAC. -shortest ends the file at the shorter stream.
     */
    fun clip(name: String, seconds: Int = 4) = ffmpeg(name, "-f", "lavfi", "-i", "testsrc=s=160x120:r=10:d=$seconds",
        "-f", "lavfi", "-i", "sine=d=$seconds", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac", "-shortest")

    fun duration(f: File): Double {
        val p = ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", f.absolutePath).start()
        // ffprobe prints only the duration number, which is read before waiting for the process to
        // end.
        return p.inputStream.bufferedReader().readText().trim().toDouble().also { p.waitFor() }
    }

    fun zip(name: String, entries: Map<String, String>): File = File(dir(), name).apply {
        // Each entry is written as the bytes of its text in map order. An empty map gives a zip
        // with no entries.
        ZipOutputStream(outputStream()).use { z -> entries.forEach { (k, v) -> z.putNextEntry(ZipEntry(k)); z.write(v.toByteArray()) } }
    }

    fun uri(f: File): Uri = Uri.fromFile(f)

    /**
     * Saved results are addressed by uri, so they are read through the content resolver.
     */
    fun bytes(out: OutFile): ByteArray = app().contentResolver.openInputStream(out.uri)!!.use { it.readBytes() }

    fun bitmap(out: OutFile): Bitmap = bytes(out).let { BitmapFactory.decodeByteArray(it, 0, it.size) }

    fun pdf(out: OutFile): PDDocument = Loader.loadPDF(bytes(out))

    /** A local static site on 127.0.0.1: path → (status, bytes); slow paths send in small pieces. */
    class Site(private val files: Map<String, ByteArray>, private val slow: Set<String> = emptySet()) : AutoCloseable {
        // Port 0 lets the system pick a free port, and url reads it back from the server address.
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = files[ex.requestURI.path]
                // Paths not in the map get a 404 with no body.
                if (body == null) { ex.sendResponseHeaders(404, -1); ex.close(); return@createContext }
                // HEAD answers with length -1, meaning no body, while GET declares the exact size.
                ex.sendResponseHeaders(200, if (ex.requestMethod == "HEAD") -1 else body.size.toLong())
                // runCatching keeps an error while writing, such as a client closing early, from
                // escaping the handler.
                runCatching {
                    ex.responseBody.use { out ->
                        if (ex.requestMethod == "HEAD") return@use
                        if (ex.requestURI.path !in slow) out.write(body)
                        else body.asList().chunked(16 * 1024).forEach { out.write(it.toByteArray()); out.flush(); Thread.sleep(150) }
                    }
                }
            }
            // A cached thread pool lets a slow response run while other requests are answered.
            executor = java.util.concurrent.Executors.newCachedThreadPool()
            start()
        }
        fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"
        // stop(0) closes the server without waiting for open exchanges.
        override fun close() = server.stop(0)
    }
}
