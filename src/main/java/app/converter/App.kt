package app.converter

import android.app.Application
import android.text.format.DateUtils
import android.util.Log
import com.yausername.ffmpeg.FFmpeg
import com.yausername.youtubedl_android.YoutubeDL
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Inicializa o binário yt-dlp (empacotado) uma vez e, de vez em quando, o atualiza online. */
class App : Application() {

    /** Conclui quando yt-dlp/ffmpeg estão prontos (ou falharam); consumidores aguardam antes de usar. */
    val ready = CompletableDeferred<Result<Unit>>()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        scope.launch {
            val r = runCatching {
                YoutubeDL.getInstance().init(this@App)
                FFmpeg.getInstance().init(this@App)
            }
            r.onFailure { Log.e("Converter", "init", it) }
            // Completed before the update check, so consumers never wait on the network, and it is
            // completed with a failure too.
            ready.complete(r)
            if (r.isSuccess) updateYtDlpIfOld()
        }
    }

    // Atualiza o yt-dlp no máximo uma vez por dia.
    private fun updateYtDlpIfOld() {
        val prefs = getSharedPreferences("app", MODE_PRIVATE)
        val last = prefs.getLong("ytdlp_update", 0L)
        // With no stored value, last is 0, so the first run always updates.
        if (System.currentTimeMillis() - last < DateUtils.DAY_IN_MILLIS) return
        runCatching {
            YoutubeDL.getInstance().updateYoutubeDL(this, YoutubeDL.UpdateChannel.STABLE)
            // Saved only after a successful update, so a failed one is retried on the next launch.
            prefs.edit().putLong("ytdlp_update", System.currentTimeMillis()).apply()
        }.onFailure { Log.w("Converter", "update yt-dlp", it) }
    }
}
