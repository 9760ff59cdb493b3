/*
 * Checks MainViewModel state outside the conversion engines: rotating and reordering items in the
 * merge arrangement, the idle status texts for each tab, and how a failed job is reported and a
 * running job blocks new work.
 */
package app.converter

import app.converter.Support.await
import app.converter.Support.uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val vm = MainViewModel(Support.app())

    @Test
    fun arrangementRotatesAndMovesWithinBounds() {
        vm.setFiles(listOf(uri(Support.image("a.png")), uri(Support.image("b.png"))))
        vm.setMerge(true)
        // Rotation wraps into the 0..359 range: -90 from 0 gives 270, and +90 from 270 returns to
        // 0.
        vm.rotateAt(0, -90)
        assertEquals(270, vm.arrange[0].rot)
        vm.rotateAt(0, 90)
        assertEquals(0, vm.arrange[0].rot)
        // A move to index 2 of two items, a move from -1 and a move onto the same index all leave
        // the order unchanged.
        for ((from, to) in listOf(0 to 2, -1 to 0, 1 to 1)) vm.moveItem(from, to)
        assertEquals(listOf("a.png", "b.png"), vm.arrange.map { it.file.name })
    }

    @Test
    fun idleStatusFollowsTabThenFiles() {
        assertEquals("Nenhum arquivo", vm.statusTitle)
        vm.setFiles(listOf(uri(Support.image("a.png"))))
        vm.switchTab(Tab.DOWNLOAD)
        assertEquals("Pronto para baixar", vm.statusTitle)
        vm.switchTab(Tab.CONVERT)
        assertEquals("Pronto para converter", vm.statusTitle)
    }

    @Test
    fun jobsReportFailuresAndBlockWhileBusy() {
        // A .docx that holds plain text instead of a zip must fail with the message about empty
        // files or old Office formats.
        vm.setFiles(listOf(uri(Support.zip("velho.docx", mapOf()).apply { writeText("não é zip") })))
        vm.convert("pdf"); await(vm)
        assertEquals(StatusKind.ERR, vm.statusKind)
        assertEquals("Não foi possível concluir", vm.statusTitle)
        assertEquals("Arquivo vazio ou formato antigo (.doc/.xls/.ppt não são suportados no celular).", vm.statusSub)

        vm.setFiles(listOf(uri(Support.clip("c.mp4", 20))))
        // While the webm job runs, the second convert and the setFiles call are ignored. statusSub
        // still names WEBM and the file list is unchanged.
        vm.convert("webm")
        vm.convert("mp3")
        vm.setFiles(listOf(uri(Support.image("a.png"))))
        assertEquals(true, "WEBM" in vm.statusSub)
        assertEquals(listOf("c.mp4"), vm.files.map { it.name })
        // Cancelling and then awaiting lets the running job end before the test finishes.
        vm.cancel(); await(vm)
    }
}
