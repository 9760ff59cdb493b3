/*
 * Starts MainActivity through Phone with launcher and share intents, checks the texts on screen,
 * taps buttons by their label and reads the activity's view model. The cases are the empty start,
 * a shared image, merging two shared images into a PDF in the order set on screen, and a shared
 * link that opens the download tab.
 */
package app.converter

import android.content.Intent
import app.converter.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: MainActivity and its screen, driven through the phone stand-in. */
@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    @Test
    fun opensOnTheLauncherAndOnASharedImage() {
        val home = Phone.texts(Phone.start(Intent(Intent.ACTION_MAIN)))
        assertTrue(home.toString(), home.containsAll(listOf("Nenhum arquivo", "Converter", "Baixar", "Escolher arquivos")))

        val shared = Phone.texts(Phone.start(Phone.share(listOf(Support.image("foto.png")))))
        assertTrue(shared.toString(), shared.containsAll(listOf("foto.png", "Pronto para converter", "JPG", "WEBP", "BMP", "PDF", "Redimensionar", "Upscale")))
        // PNG is the shared file's own format, so no button offers it.
        assertFalse(shared.contains("PNG"))
    }

    @Test
    fun joinsTwoSharedImagesInTheOrderSetOnScreen() {
        val activity = Phone.start(Phone.share(listOf(Support.image("a.png", 150, 75), Support.image("b.png", 75, 150))))
        Phone.click(activity, "Juntar em um PDF")
        assertTrue(Phone.texts(activity).containsAll(listOf("1. a.png", "2. b.png")))
        // After tapping ↑, b comes first and a second.
        Phone.click(activity, "↑")
        assertTrue(Phone.texts(activity).containsAll(listOf("1. b.png", "2. a.png")))
        Phone.click(activity, "PDF")
        val vm = Phone.vm(activity)
        assertEquals("Imagens combinadas.pdf", vm.results.single().name)
        // b (75x150) comes first at 36 pt wide, then a (150x75) at 72 pt, matching the 72/150
        // point scale.
        Support.pdf(vm.results.single()).use { assertEquals(listOf(36f, 72f), it.pages.map { p -> p.mediaBox.width }) }
        assertTrue(Phone.texts(activity).containsAll(listOf("Concluído", "Imagens combinadas.pdf", "Abrir", "Compartilhar")))
    }

    @Test
    fun opensTheDownloadTabOnASharedLink() {
        Support.Site(mapOf("/clip.mp4" to Support.clip("clip.mp4").readBytes())).use { site ->
            val activity = Phone.start(Phone.share("veja ${site.url("/clip.mp4")}"))
            val texts = Phone.texts(activity)
            assertEquals(Tab.DOWNLOAD, Phone.vm(activity).tab)
            // The link text, the title clip, the extractor name Generic, the Vídeo and Áudio
            // choices and MP4 all appear once the link has been read.
            assertTrue(texts.toString(), texts.containsAll(listOf(site.url("/clip.mp4"), "clip", "Generic", "Vídeo", "Áudio", "MP4", "Baixar")))
        }
    }
}
