/*
 * Checks Formats.targets and Formats.commonTargets against fixed expected lists. The source format
 * is dropped after aliasing and case folding, a batch keeps only the targets shared by every file,
 * and an empty batch yields an empty list.
 */
package app.converter

import org.junit.Assert.assertEquals
import org.junit.Test

class FormatsTest {
    @Test
    fun targetsDropTheSourceFormatAfterAliasing() {
        // 'jpeg' and 'PNG' are folded to jpg and png before being removed, which leaves the other
        // three image targets and pdf.
        assertEquals(listOf("Imagem" to listOf("png", "webp", "bmp"), "Documento" to listOf("pdf")), Formats.targets("jpeg"))
        assertEquals(listOf("Imagem" to listOf("jpg", "webp", "bmp"), "Documento" to listOf("pdf")), Formats.targets("PNG"))
        assertEquals("Vídeo" to listOf("mp4", "webm"), Formats.targets("gif").last())
    }

    @Test
    fun commonTargetsOfABatch() {
        assertEquals(listOf("Imagem" to listOf("jpg", "webp", "bmp", "png"), "Documento" to listOf("pdf")), Formats.commonTargets(listOf("png", "jpg")))
        assertEquals(listOf("Imagem" to listOf("jpg", "webp", "bmp"), "Documento" to listOf("pdf")), Formats.commonTargets(listOf("png", "PNG")))
        assertEquals(emptyList<Any>(), Formats.commonTargets(emptyList()))
        // pdf is common, but the first file (a PDF) has no "Documento" group to hold it
        assertEquals(listOf("Imagem" to listOf("png", "jpg", "webp")), Formats.commonTargets(listOf("pdf", "png")))
    }
}
