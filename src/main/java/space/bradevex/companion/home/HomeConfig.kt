package space.bradevex.companion.home

import org.json.JSONObject

/**
 * The whole of a surface's configuration: its optional source and its style, with one JSON
 * shape for writing and reading it.
 */
data class HomeConfig(val source: Source?, val style: Style) {
    fun json(): JSONObject {
        val o = JSONObject()
        // org.json's put with null removes the key, so a null source leaves "source" absent.
        o.put("source", source?.json())
        o.put("style", style.json())
        return o
    }

    companion object {
        /** Null when the argument is absent or is not a JSON object. */
        fun of(raw: String?): HomeConfig? {
            if (raw == null) return null
            // Malformed text returns null, the same as an absent argument.
            val o = runCatching { JSONObject(raw) }.getOrNull() ?: return null
            return HomeConfig(
                Source.of(o.optJSONObject("source")),
                Style.of(o.optJSONObject("style")),
            )
        }
    }
}
