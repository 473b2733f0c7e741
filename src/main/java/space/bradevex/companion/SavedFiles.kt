package space.bradevex.companion

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import java.io.File
import java.io.InputStream

/** File names and types for sending, and the received-files folder for receiving. */
object SavedFiles {
    const val AUTHORITY = "space.bradevex.companion.files"

    /** A name safe to use as a file name: no folders, no control or reserved characters. */
    fun cleanName(name: String?): String =
        name.orEmpty().substringAfterLast('/').substringAfterLast('\\')
            .replace(Regex("[\\u0000-\\u001f\"*:<>?|]"), "_").trim().trimStart('.')
            .take(120).ifBlank { "file" }

    /** The given type when it says something, else the one the extension implies. */
    fun mimeOf(name: String, mime: String?): String =
        mime?.takeIf { it.isNotBlank() && it != "application/octet-stream" }
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
            ?: "application/octet-stream"

    fun folder(context: Context): File = File(context.filesDir, "received").apply { mkdirs() }

    /** Writes [input] under a cleaned name that no received file has yet: "a.txt", "a (1).txt"… */
    fun save(context: Context, name: String?, input: InputStream): File {
        val clean = cleanName(name)
        val base = clean.substringBeforeLast('.')
        val ext = clean.substringAfterLast('.', "").let { if (it.isEmpty() || base.isEmpty()) "" else ".$it" }
        val stem = if (ext.isEmpty()) clean else base
        var file = File(folder(context), clean)
        var n = 1
        while (!file.createNewFile()) file = File(folder(context), "$stem (${n++})$ext")
        try {
            file.outputStream().use { input.copyTo(it) }
        } catch (e: Exception) {
            file.delete(); throw e
        }
        return file
    }

    /** A content Uri other apps may be granted to read [file]. */
    fun uriFor(context: Context, file: File): Uri = FileProvider.getUriForFile(context, AUTHORITY, file)
}
