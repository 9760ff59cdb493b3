package app.converter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DownloaderTest {
    private fun call(name: String, vararg args: Any): Any = Downloader::class.java.declaredMethods.single { it.name == name }
        .apply { isAccessible = true }.invoke(Downloader, *args)

    @Test
    fun linksAndSites() {
        assertEquals("https://x.com/a/status/1", Downloader.findUrl("veja (https://x.com/a/status/1)."))
        assertNull(Downloader.findUrl("sem link aqui"))
        assertEquals(listOf("YouTube", "TikTok", "Facebook", "X", "Reddit", null, null),
            listOf("https://youtu.be/a", "https://vm.tiktok.com/b", "https://fb.watch/c", "https://www.x.com/d", "https://redd.it/e",
                "https://www.dropbox.com/s/f", "https://example.com/v").map(Downloader::siteOf))
        assertEquals(true, call("isYoutubeVideoInList", "https://www.youtube.com/watch?v=a&list=b"))
        assertEquals(false, call("isYoutubeVideoInList", "https://www.youtube.com/playlist?list=b"))
    }

    @Test
    fun friendlyMessages() {
        val say = { msg: String -> call("friendly", Exception(msg)) }
        assertEquals("Esse conteúdo é privado ou exige login, e não dá para baixar sem entrar na conta.", say("ERROR: Private video (HTTP Error 404)"))
        assertEquals("Esse link não existe mais ou o conteúdo foi removido.", say("ERROR: HTTP Error 404: Not Found"))
        assertEquals("Link não reconhecido. Use um link de YouTube, TikTok, Instagram, Facebook, X ou Reddit.", say("ERROR: Unsupported URL: https://a.b"))
        assertEquals("Esse post não tem vídeo.", say("ERROR: No video could be found in this tweet"))
        assertEquals("Não foi possível acessar o site. Verifique a internet e tente de novo.", say("ERROR: Unable to download webpage: timed out"))
        assertEquals("algo estranho", say("ERROR: \nalgo estranho\nmais"))
    }

    @Test
    fun selectorsAndTags() {
        assertEquals("bv*[height<=720][vcodec^=avc1]+ba[acodec^=mp4a]/bv*[height<=720][ext=mp4]+ba[ext=m4a]/bv*[height<=720]+ba/b[height<=720]/b",
            call("selector", "mp4", 720))
        assertEquals("bv*[ext=webm]+ba[ext=webm]/bv*+ba/b/b", call("selector", "webm", 0))
        assertEquals("bv*[height<=480]+ba/b[height<=480]/b", call("selector", "mkv", 480))
        assertEquals(listOf("1h2m05s", "1m30s", "0m00s"), listOf(3725, 90, 0).map { call("formatTag", it) })
    }
}
