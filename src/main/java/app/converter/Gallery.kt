/*
 * Runs the gallery-dl tool as a Python module through the interpreter library shipped with the
 * app, to list or download the images behind a link. ensure unpacks the zipped tool into no-backup
 * storage on first use and again after each app update. process builds the command and environment
 * for both entry points. imageUrls only collects the printed URLs. download streams the tool's
 * output, counting saved files for progress and keeping the other lines for the error.
 */
package app.converter

import android.content.Context
import java.io.File
import java.util.zip.ZipInputStream

object Gallery {

    private const val ASSET = "gallerydl.zip"

    private fun pyDir(ctx: Context): File =
        File(ctx.noBackupFilesDir, "youtubedl-android/packages/python/usr")

    /**
     * Synchronized so concurrent callers don't extract into the same directory at once.
     */
    @Synchronized
    private fun ensure(ctx: Context): File {
        val dir = File(ctx.noBackupFilesDir, "gallerydl")
        val marker = File(dir, ".version")
        // The package's last update time serves as the version, so an app update triggers a fresh
        // extraction; the marker is written only after all entries are copied, so an interrupted
        // run is redone on the next call.
        val version = ctx.packageManager.getPackageInfo(ctx.packageName, 0).lastUpdateTime.toString()
        if (marker.exists() && marker.readText() == version) return dir
        dir.deleteRecursively()
        dir.mkdirs()
        ZipInputStream(ctx.assets.open(ASSET)).use { zis ->
            while (true) {
                val ze = zis.nextEntry ?: break
                val out = File(dir, ze.name)
                // Entries whose resolved path lies outside dir are skipped.
                if (!out.canonicalPath.startsWith(dir.canonicalPath)) continue
                if (ze.isDirectory) out.mkdirs() else {
                    out.parentFile?.mkdirs()
                    out.outputStream().use { zis.copyTo(it) }
                }
            }
        }
        marker.writeText(version)
        return dir
    }

    private fun process(ctx: Context, args: List<String>): Process {
        val python = pyDir(ctx)
        val cmd = mutableListOf<String>()
        cmd += File(ctx.applicationInfo.nativeLibraryDir, "libpython.so").absolutePath
        cmd += "-m"
        cmd += "gallery_dl"
        cmd += args
        val pb = ProcessBuilder(cmd)
        val env = pb.environment()
        // Points the interpreter at its home, at the extracted tool through PYTHONPATH, and at its
        // libraries and CA file, and keeps home and temp files in app storage.
        env["PYTHONHOME"] = python.absolutePath
        env["PYTHONPATH"] = ensure(ctx).absolutePath
        env["LD_LIBRARY_PATH"] = File(python, "lib").absolutePath
        env["SSL_CERT_FILE"] = File(python, "etc/tls/cert.pem").absolutePath
        env["HOME"] = ctx.filesDir.absolutePath
        env["TMPDIR"] = ctx.cacheDir.absolutePath
        env["PYTHONIOENCODING"] = "utf-8"
        // Errors share the output stream, so imageUrls filters them out and download keeps them in
        // its log.
        pb.redirectErrorStream(true)
        return pb.start()
    }

    /** URLs diretas das imagens (só lista, nada baixa). */
    fun imageUrls(ctx: Context, url: String): List<String> {
        val p = process(ctx, listOf("-g", "--no-colors", url))
        // Reads all output before waitFor so the process never blocks on a full pipe; lines not
        // starting with http, such as error messages, are dropped.
        val out = p.inputStream.bufferedReader(Charsets.UTF_8).readLines()
        p.waitFor()
        return out.map { it.trim().removePrefix("| ") }.filter { it.startsWith("http") }
    }

    /** Baixa imagens para [dir]; progresso por quantidade de arquivos detectados. */
    fun download(
        ctx: Context,
        url: String,
        dir: File,
        total: Int,
        cancel: () -> Boolean,
        progress: (Float, String) -> Unit,
    ): List<File> {
        // Files go straight into dir with no partial files, named by the -f template.
        val p = process(
            ctx,
            listOf(
                "--no-colors",
                "--no-part",
                "-D", dir.absolutePath,
                "-f", "{category}_{id|tweet_id|shortcode|filename}{num:?_//>02}.{extension}",
                url,
            ),
        )
        var done = 0
        val log = StringBuilder() // the tool's other lines: warnings and errors
        p.inputStream.bufferedReader(Charsets.UTF_8).forEachLine { ln ->
            if (cancel()) {
                p.destroy()
                return@forEachLine
            }
            // Conta uma imagem por linha que traz o caminho do arquivo em [dir] ou começa com "# "
            if (ln.startsWith(dir.absolutePath) || ln.startsWith("# ")) {
                // With total 4 the third line reports 0.75 and "Imagem 3 de 4"; if more images
                // arrive than total, or total is 0, the denominator follows done and the fraction
                // is held at 0.95.
                done++
                progress((done.toFloat() / maxOf(total, done)).coerceAtMost(0.95f), "Imagem $done de ${maxOf(total, done)}")
            } else log.appendLine(ln)
        }
        val code = p.waitFor()
        // Cancellation is checked before the exit code so a destroyed process reports Cancelado
        // rather than a failure.
        if (cancel()) throw ConvertException("Cancelado")
        // A failed run (unsupported link, network error, a missing image) reports why.
        if (code != 0) throw DownloadException(Downloader.friendly(Exception(log.toString().ifBlank { "gallery-dl: código $code" })))
        // Returns every non-empty file in dir sorted by name, including any that were there before
        // this run.
        return dir.listFiles()?.filter { it.isFile && it.length() > 0 }?.sortedBy { it.name } ?: emptyList()
    }
}
