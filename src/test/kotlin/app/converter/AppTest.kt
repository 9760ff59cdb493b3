package app.converter

import android.content.Context
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** yt-dlp updates itself at most once a day; offline it fails quietly and retries next launch. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = Support.app()
    private val prefs = app.getSharedPreferences("app", Context.MODE_PRIVATE)
    private fun attempts() = ShadowLog.getLogsForTag("Converter").count { it.msg == "update yt-dlp" }
    private fun updateIfOld() = App::class.java.getDeclaredMethod("updateYtDlpIfOld").apply { isAccessible = true }.invoke(app)

    @Test
    fun updatesAtMostOnceADay() {
        runBlocking { app.ready.await(); app.scope.coroutineContext.job.children.forEach { it.join() } }
        assertEquals(1, attempts())              // first launch tried, offline it failed…
        assertFalse(prefs.contains("ytdlp_update")) // …and nothing was stored, so the next launch tries again
        prefs.edit().putLong("ytdlp_update", System.currentTimeMillis() - 3_600_000).commit()
        updateIfOld()
        assertEquals(1, attempts())
        prefs.edit().putLong("ytdlp_update", System.currentTimeMillis() - 25 * 3_600_000L).commit()
        updateIfOld()
        assertEquals(2, attempts())
    }
}
