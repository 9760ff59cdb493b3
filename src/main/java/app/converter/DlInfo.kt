package app.converter

/** Metadados e formatos disponíveis de uma mídia. */
data class DlInfo(
    val url: String,
    val site: String,
    val title: String,
    val uploader: String,
    val duration: Int,
    val thumbnail: String,
    val kinds: List<String>,
    val heights: List<Int>,  // alturas de vídeo disponíveis
    val count: Int,          // nº de itens
)
