package app.converter

import android.net.Uri

/** Um resultado salvo na pasta do app em Downloads: abrir ou compartilhar pelo [uri]. */
data class OutFile(val name: String, val uri: Uri)
