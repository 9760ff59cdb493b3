package app.converter

import android.content.Context
import java.io.File

/**
 * ffmpeg (empacotado como `libffmpeg.so`). Os codificadores disponíveis são detectados
 * uma vez e guardados em cache.
 */
object Ffmpeg {
    private var encoders: Set<String>? = null

    private fun bin(ctx: Context) = File(ctx.applicationInfo.nativeLibraryDir, "libffmpeg.so")

    private fun libPath(ctx: Context): String {
        val root = File(ctx.noBackupFilesDir, "youtubedl-android/packages")
        return listOf("python", "ffmpeg").joinToString(":") {
            File(root, "$it/usr/lib").absolutePath
        }
    }

    private fun process(ctx: Context, args: List<String>): Process =
        ProcessBuilder(listOf(bin(ctx).absolutePath) + args).apply {
            environment()["LD_LIBRARY_PATH"] = libPath(ctx)
            // ffmpeg writes progress and errors to stderr. Merging it into stdout lets one reader
            // see them all.
            redirectErrorStream(true)
        }.start()

    fun encoders(ctx: Context): Set<String> {
        encoders?.let { return it }
        val p = process(ctx, listOf("-hide_banner", "-encoders"))
        val out = p.inputStream.bufferedReader().readText()
        p.waitFor()
        // Takes the second whitespace-separated token of each line. For example, "V....D libx264
        // ..." gives "libx264". Header lines add tokens too.
        return out.lines()
            .mapNotNull { it.trim().split(Regex("\\s+")).getOrNull(1) }
            .toSet().also { encoders = it }
    }

    /**
     * Executa um ffmpeg (lista de argumentos, sem o binário) mostrando progresso e
     * checando cancelamento. Lança [ConvertException] em falha.
     */
    fun run(
        ctx: Context,
        args: List<String>,
        cancel: () -> Boolean,
        progress: (Float) -> Unit,
    ) {
        val p = process(ctx, listOf("-hide_banner", "-y") + args)
        var total = 0.0
        val tail = ArrayDeque<String>()
        // O ffmpeg reescreve a linha de progresso com \r (não \n): ler caractere a caractere e
        // separar por \r OU \n, senão tudo fica retido no buffer até acabar.
        val reader = p.inputStream.bufferedReader()
        val sb = StringBuilder()
        while (true) {
            // Checked only between characters, so a blocked read delays cancellation.
            if (cancel()) { p.destroy(); throw ConvertException("Cancelado") }
            val c = reader.read()
            if (c < 0) break
            if (c == '\n'.code || c == '\r'.code) {
                val line = sb.toString(); sb.clear()
                if (line.isBlank()) continue
                // Keeps the last 6 non-blank lines to use as the error message.
                tail.addLast(line); if (tail.size > 6) tail.removeFirst()
                Regex("Duration: (\\d+):(\\d+):(\\d+\\.?\\d*)").find(line)?.let {
                    // Only the first Duration seen sets the total.
                    if (total == 0.0) total = secs(it)
                }
                Regex("time=(\\d+):(\\d+):(\\d+\\.?\\d*)").find(line)?.let {
                    // Capped at 0.99 so only a normal return means done. For example, 00:01:30 of
                    // 00:03:00 gives 0.5.
                    if (total > 0) progress((secs(it) / total).toFloat().coerceIn(0f, 0.99f))
                }
            } else {
                sb.append(c.toChar())
            }
        }
        if (p.waitFor() != 0) throw ConvertException(tail.reversed().firstOrNull { it.isNotBlank() } ?: "Falha no ffmpeg")
    }

    private fun secs(m: MatchResult): Double {
        val (h, mi, s) = m.destructured
        // For example, "01:02:03.5" gives 3723.5 seconds.
        return h.toDouble() * 3600 + mi.toDouble() * 60 + s.toDouble()
    }
}
