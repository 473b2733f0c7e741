package space.bradevex.companion

/**
 * What a share / drop / intent hands us: text, a URL, clipboard, or
 * files.
 */
sealed interface Payload {
    /**
     * Files holds a list, so one payload can carry several files. Clipboard carries text only, and
     * Text and Link have an optional title.
     */
    data class Files(val files: List<LocalFile>) : Payload
    data class Link(val url: String, val title: String?) : Payload
    data class Text(val text: String, val title: String?) : Payload
    data class Clipboard(val text: String) : Payload
}
