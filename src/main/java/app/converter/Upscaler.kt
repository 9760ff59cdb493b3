package app.converter

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import java.nio.FloatBuffer
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Upscale por IA: um modelo de super-resolução ONNX por tipo e fator (assets/upscale/<tipo>_x<fator>.onnx),
 * rodado em blocos no ONNX Runtime. Se o modelo ou o motor falhar, amplia com filtro ("simples").
 */
object Upscaler {
    private const val DIR = "upscale"
    private const val TILE = 128

    /** Tipos para os quais há modelo. */
    fun kinds(ctx: Context): List<String> =
        ctx.assets.list(DIR).orEmpty().map { it.substringBeforeLast("_x") }.distinct().sorted()

    /** A imagem ampliada e onde rodou: "CPU", ou "simples" sem IA. */
    fun upscale(ctx: Context, src: Bitmap, factor: Int, kind: String, progress: (Float) -> Unit): Pair<Bitmap, String> =
        runCatching { runModel(ctx, src, factor, kind, progress) to "CPU" }.getOrElse {
            Log.w("Converter", "upscale", it)
            Bitmap.createScaledBitmap(src, src.width * factor, src.height * factor, true) to "simples"
        }

    private fun runModel(ctx: Context, src: Bitmap, factor: Int, kind: String, progress: (Float) -> Unit): Bitmap {
        val model = ctx.assets.open("$DIR/${kind}_x$factor.onnx").use { it.readBytes() }
        val env = OrtEnvironment.getEnvironment()
        val out = Bitmap.createBitmap(src.width * factor, src.height * factor, Bitmap.Config.ARGB_8888)
        val tiles = ((src.width + TILE - 1) / TILE) * ((src.height + TILE - 1) / TILE)
        var done = 0
        env.createSession(model, OrtSession.SessionOptions()).use { session ->
            val input = session.inputNames.first()
            for (y in 0 until src.height step TILE) for (x in 0 until src.width step TILE) {
                val w = min(TILE, src.width - x); val h = min(TILE, src.height - y)
                val px = IntArray(w * h).also { src.getPixels(it, 0, w, x, y, w, h) }
                // RGB em planos (NCHW), valores de 0 a 1
                val data = FloatArray(3 * px.size)
                px.forEachIndexed { i, p ->
                    data[i] = (p shr 16 and 255) / 255f
                    data[px.size + i] = (p shr 8 and 255) / 255f
                    data[2 * px.size + i] = (p and 255) / 255f
                }
                OnnxTensor.createTensor(env, FloatBuffer.wrap(data), longArrayOf(1, 3, h.toLong(), w.toLong())).use { t ->
                    session.run(mapOf(input to t)).use { r ->
                        val o = (r[0] as OnnxTensor).floatBuffer
                        val ow = w * factor; val oh = h * factor; val n = ow * oh
                        fun c(i: Int) = (o[i] * 255f).roundToInt().coerceIn(0, 255)
                        val res = IntArray(n) { i -> (0xFF shl 24) or (c(i) shl 16) or (c(n + i) shl 8) or c(2 * n + i) }
                        out.setPixels(res, 0, ow, x * factor, y * factor, ow, oh)
                    }
                }
                done++
                progress(done.toFloat() / tiles)
            }
        }
        return out
    }
}
