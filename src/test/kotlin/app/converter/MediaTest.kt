/*
 * Tests two Media helpers directly. rotate and the BMP branch of writeImage are checked on a 3x2
 * bitmap, down to header fields and pixel bytes. ffmpegArgs is checked with the encoder set Ffmpeg
 * reports, then with a set replaced through reflection; the field is reset to null in finally.
 */
package app.converter

import android.graphics.Bitmap
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    private val app = Support.app()

    @Test
    fun rotateAndBmp() {
        val b = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).apply { eraseColor(0); setPixel(0, 0, 0xFFFF0000.toInt()) }
        // Whole turns, including negative ones, return the same Bitmap instance.
        for (deg in listOf(0, 360, -360)) assertSame(b, Media.rotate(b, deg))
        assertEquals(2 to 3, Media.rotate(b, 90).let { it.width to it.height })

        val f = File(Support.dir(), "x.bmp").also { Media.writeImage(b, "bmp", it) }
        val bb = ByteBuffer.wrap(f.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("BM", String(f.readBytes(), 0, 2))
        // Each 3-pixel row of 24-bit data is 9 bytes padded to 12, so two rows add 24 bytes to the
        // 54-byte header. That gives file size 78, data offset 54, width 3, height 2, and 24 bits
        // per pixel at offset 28.
        assertEquals(listOf(78, 54, 3, 2), listOf(bb.getInt(2), bb.getInt(10), bb.getInt(18), bb.getInt(22)))
        assertEquals(24.toShort(), bb.getShort(28))
        // rows bottom-up, 12 bytes each (9 + 3 padding); transparent pixels flattened on white
        assertEquals(listOf(255, 255, 255), (54 until 57).map { bb.get(it).toInt() and 255 })
        // The second stored row, at 54+12, is the top row, so its first pixel is the red one,
        // written in B,G,R order as 0,0,255.
        assertEquals(listOf(0, 0, 255), (66 until 69).map { bb.get(it).toInt() and 255 })

        // An unknown extension throws ConvertException, and its message names the format.
        assertEquals("Formato não suportado: tiff", assertThrows(ConvertException::class.java) { Media.writeImage(b, "tiff", f) }.message)
    }

    @Test
    fun ffmpegArgsFollowTheEncoders() {
        val (input, out) = File("/in.mkv") to File("/out")
        val args = { ext: String -> Media.ffmpegArgs(app, input, out, ext).joinToString(" ") }
        assertEquals("-i /in.mkv -vn -map 0:a:0? -c:a libmp3lame -q:a 2 /out", args("mp3"))
        assertEquals(true, args("mp4").contains("-c:v libx264 -preset veryfast -crf 23 -vf scale=trunc(iw/2)*2:trunc(ih/2)*2 -pix_fmt yuv420p -c:a aac -b:a 160k -movflags +faststart"))
        // encoders is a private field of the Ffmpeg object. Setting it to just aac makes the
        // builder choose mp3, opus with -strict -2, and mpeg4 without faststart.
        val field = Ffmpeg::class.java.getDeclaredField("encoders").apply { isAccessible = true }
        field.set(Ffmpeg, setOf("aac"))
        try {
            assertEquals("-i /in.mkv -vn -map 0:a:0? -c:a mp3 -q:a 2 /out", args("mp3"))
            assertEquals("-i /in.mkv -vn -map 0:a:0? -c:a opus -strict -2 -ar 48000 /out", args("opus"))
            assertEquals(true, args("mov").contains("-c:v mpeg4 -q:v 3") && !args("mov").contains("faststart"))
            assertEquals(true, args("webm").contains("-c:v libvpx -b:v 2M") && args("webm").endsWith("-c:a libvorbis /out"))
            // An extension with no mapping throws instead of returning arguments.
            assertThrows(ConvertException::class.java) { args("xyz") }
        } finally { field.set(Ffmpeg, null) }
    }
}
