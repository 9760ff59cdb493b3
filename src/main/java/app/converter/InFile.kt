package app.converter

import android.net.Uri

/** Um arquivo de entrada: [ext] em minúsculas, [base] é o nome sem a extensão. */
data class InFile(val uri: Uri, val name: String, val ext: String) {
    val base: String get() = if ('.' in name) name.substringBeforeLast('.') else name
}
