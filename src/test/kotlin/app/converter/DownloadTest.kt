package app.converter

import android.content.Intent
import app.converter.Support.await
import app.converter.stubs.Phone
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Links read and downloaded by the real yt-dlp and gallery-dl from a local site. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val vm = MainViewModel(Support.app())

    private fun read(url: String) { vm.dlUrl = url; vm.probe(); await(vm) }

    @Test
    fun readsLinks() {
        Support.Site(mapOf("/clip.mp4" to Support.clip("clip.mp4").readBytes(), "/pic.png" to Support.image("pic.png").readBytes())).use { site ->
            read(site.url("/clip.mp4"))
            val info = vm.dlInfo!!
            assertEquals(listOf("video", "audio"), info.kinds)
            assertEquals("Generic", info.site)

            read(site.url("/pic.png"))
            assertEquals(listOf("image"), vm.dlInfo!!.kinds)
            assertEquals(1, vm.dlInfo!!.count)
            assertEquals("image", vm.dlKind)

            read(site.url("/post/gone"))
            assertEquals("Esse link não existe mais ou o conteúdo foi removido.", vm.dlError)
            assertEquals(StatusKind.ERR, vm.statusKind)

            read("isto não é um link")
            assertTrue(vm.dlError!!.startsWith("Cole um link completo"))
            assertEquals(null, vm.dlInfo)

            vm.handleIntent(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "veja isto ${site.url("/clip.mp4")}."))
            await(vm)
            assertEquals(Tab.DOWNLOAD, vm.tab)
            assertEquals(site.url("/clip.mp4"), vm.dlUrl)
            assertEquals(listOf("video", "audio"), vm.dlInfo!!.kinds)
        }
    }

    @Test
    fun downloadsVideoAudioAndClip() {
        Support.Site(mapOf("/clip.mp4" to Support.clip("clip.mp4").readBytes())).use { site ->
            read(site.url("/clip.mp4"))
            vm.startDownload(); await(vm)
            assertEquals(vm.statusSub, StatusKind.OK, vm.statusKind)
            val video = vm.results.single()
            assertTrue(video.name, video.name.endsWith(".mp4"))

            vm.setKind("audio"); vm.startDownload(); await(vm)
            assertEquals(vm.statusSub, StatusKind.OK, vm.statusKind)
            assertTrue(vm.results.single().name.endsWith(".mp3"))

            vm.setKind("video"); vm.clipOn = true; vm.clipStart = 1; vm.clipEnd = 3
            vm.startDownload(); await(vm)
            assertEquals(vm.statusSub, StatusKind.OK, vm.statusKind)
            val cut = vm.results.single()
            assertTrue(cut.name, cut.name.endsWith(" (0m01s-0m03s).mp4"))
            val f = File(Support.dir(), "cut.mp4").apply { writeBytes(Support.bytes(cut)) }
            assertEquals(2.0, Support.duration(f), 0.3)
        }
    }

    @Test
    fun downloadsImages() {
        val files = mutableMapOf("/pic.png" to Support.image("pic.png", 50, 30).readBytes())
        Support.Site(files).use { site ->
            read(site.url("/pic.png"))
            vm.startDownload(); await(vm)
            assertEquals(vm.statusSub, StatusKind.OK, vm.statusKind)
            assertTrue(vm.results.single().name.endsWith(".png"))

            vm.dlFmt = "jpg"; vm.startDownload(); await(vm)
            val jpg = vm.results.single()
            assertTrue(jpg.name.endsWith(".jpg"))
            assertEquals(50, Support.bitmap(jpg).width)

            vm.dlFmt = "pdf"; vm.startDownload(); await(vm)
            val pdf = vm.results.single()
            assertTrue(pdf.name.endsWith(".pdf"))
            Support.pdf(pdf).use { assertEquals(1, it.numberOfPages) }

            // gone by the time it is downloaded: gallery-dl's reason, not a guess
            files.clear(); vm.startDownload(); await(vm)
            assertEquals("Esse link não existe mais ou o conteúdo foi removido.", vm.statusSub)
        }
    }
}

/** Cancel during a download, an ffmpeg conversion and the image jobs (convert, resize, upscale, PDF join). */
@RunWith(RobolectricTestRunner::class)
class CancelTest {
    private val vm = MainViewModel(Support.app())

    private fun cancelWhenMoving() {
        Phone.until { vm.progress > 0.05f || !vm.busy }
        vm.cancel(); await(vm)
        assertEquals("Cancelado", vm.statusTitle)
        assertEquals("Nada foi salvo", vm.statusSub)
        assertTrue(vm.results.isEmpty())
    }

    @Test
    fun cancelsDownloadAndConversion() {
        val big = Support.ffmpeg("big.mp4", "-f", "lavfi", "-i", "testsrc=s=640x480:r=25:d=20", "-c:v", "libx264", "-crf", "10")
        Support.Site(mapOf("/big.mp4" to big.readBytes()), slow = setOf("/big.mp4")).use { site ->
            vm.dlUrl = site.url("/big.mp4"); vm.probe(); await(vm)
            vm.startDownload()
            cancelWhenMoving()
            assertTrue(File(Support.app().cacheDir, "dl").listFiles().isNullOrEmpty())
        }
        vm.setFiles(listOf(Support.uri(big)))
        vm.convert("webm")
        cancelWhenMoving()
        assertTrue(File(Support.app().cacheDir, "out").listFiles().isNullOrEmpty())
    }

    @Test
    fun cancelsImageJobs() {
        val files = (1..2).map { Support.uri(Support.image("p$it.png", 1500, 1000)) }
        for (start in listOf({ vm.convert("jpg") }, { vm.resize(300, 200, "fit") }, { vm.upscale(2, "foto") }, { vm.setMerge(true); vm.convert("pdf") })) {
            vm.setFiles(files)
            start(); vm.cancel(); await(vm)
            assertEquals("Cancelado", vm.statusTitle)
            assertTrue(vm.results.isEmpty())
        }
    }
}
