package app.converter

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FfmpegTest {
    private val app = Support.app()

    @Test
    fun ffmpegProgressAndErrors() {
        val seen = mutableListOf<Float>()
        Ffmpeg.run(app, listOf("-i", Support.clip("c.mp4", 20).absolutePath, File(Support.dir(), "c.wav").absolutePath), { false }) { seen += it }
        assertEquals(true, seen.isNotEmpty() && seen.all { it in 0f..0.99f })
        val e = assertThrows(ConvertException::class.java) { Ffmpeg.run(app, listOf("-i", "/sem/arquivo.mp4", "/tmp/x.mp3"), { false }) {} }
        assertEquals("/sem/arquivo.mp4: No such file or directory", e.message)
    }
}
