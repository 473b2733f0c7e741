package space.bradevex.companion

import android.net.Uri

/** Un file elencato da una sorgente locale risolvibile. */
data class LocalFile(val uri: Uri, val name: String, val mime: String, val size: Long)
