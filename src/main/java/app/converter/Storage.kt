package app.converter

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File

/** Entrada (nome e tipo dos arquivos escolhidos) e saída (pasta do app em Downloads). */
object Storage {
    private const val FOLDER = "Sketchfile"

    fun describe(ctx: Context, uri: Uri, mimeHint: String? = null): InFile {
        val cr = ctx.contentResolver
        val name = runCatching {
            cr.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
                if (it.moveToFirst()) it.getString(0) else null
            }
        }.getOrNull() ?: uri.lastPathSegment ?: "arquivo"
        val fromName = name.substringAfterLast('.', "").lowercase()
        val ext = fromName.ifEmpty {
            val mime = runCatching { cr.getType(uri) }.getOrNull() ?: mimeHint
            MimeTypeMap.getSingleton().getExtensionFromMimeType(mime).orEmpty().lowercase()
        }
        return InFile(uri, name, ext)
    }

    fun save(ctx: Context, file: File, name: String): OutFile {
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
            ?: "application/octet-stream"
        val values = ContentValues().apply {
            put(MediaStore.Downloads.DISPLAY_NAME, name)
            put(MediaStore.Downloads.MIME_TYPE, mime)
            put(MediaStore.Downloads.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/$FOLDER")
        }
        val cr = ctx.contentResolver
        val uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw ConvertException("Não foi possível salvar $name")
        cr.openOutputStream(uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
        return OutFile(name, uri)
    }

    /** Cópia local com a mesma extensão (o ffmpeg precisa de um caminho); quem chama apaga. */
    fun toCache(ctx: Context, f: InFile): File {
        val dst = File(ctx.cacheDir, "in_${System.nanoTime()}.${f.ext}")
        ctx.contentResolver.openInputStream(f.uri)!!.use { ins -> dst.outputStream().use { ins.copyTo(it) } }
        return dst
    }

    fun safeName(s: String): String = s.replace(Regex("[\\\\/:*?\"<>|\\u0000-\\u001f]"), "").trim()
}
