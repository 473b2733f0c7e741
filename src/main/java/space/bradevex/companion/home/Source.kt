package space.bradevex.companion.home

import org.json.JSONObject

/** What feeds a widget. */
data class Source(
    val kind: String,
    val id: String = "",
    val type: String = "",
    val title: String = "",
) {
    /** w:<id> for configured widget sources, the bare kind otherwise. */
    val key get() = if (kind == KIND_WIDGET) "w:$id" else kind

    /** The view that renders this source. */
    val view get() = when {
        // Non-widget kinds render as themselves. Widget sources map profile and activities to the
        // Discord view, and any other type is used as its own view.
        kind != KIND_WIDGET -> kind
        type == KIND_NOWPLAYING -> KIND_NOWPLAYING
        type == "profile" || type == "activities" -> KIND_DISCORD
        else -> type
    }

    /** Whether the source is live: now playing, Discord, or one of [LIVE_TYPES]. */
    val live get() = view == KIND_NOWPLAYING || view == KIND_DISCORD || type in LIVE_TYPES

    fun json(): JSONObject = JSONObject()
        .put("kind", kind).put("id", id).put("type", type).put("title", title)

    companion object {
        const val KIND_DISCORD = "discord"
        const val KIND_NOWPLAYING = "nowplaying"
        const val KIND_WIDGET = "widget"

        /** Widget types that count as live. */
        val LIVE_TYPES = setOf("phone", "calendar")

        // Blank kinds are rejected. Widget sources also need an id, or their key would be "w:".
        // Other missing fields become empty strings.
        fun of(j: JSONObject?): Source? {
            if (j == null) return null
            val kind = j.optString("kind").takeIf { it.isNotBlank() } ?: return null
            if (kind == KIND_WIDGET && j.optString("id").isBlank()) return null
            return Source(kind, j.optString("id"), j.optString("type"), j.optString("title"))
        }
    }
}
