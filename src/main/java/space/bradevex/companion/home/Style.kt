/*
 * Stores one widget's visual settings and round-trips them through JSON, with of() reading back
 * what json() writes and falling back to defaults.
 */
package space.bradevex.companion.home

import org.json.JSONObject

/** Widget visuals the user sets per instance: a [Look], an opacity 0-100 and a [Theme]. */
data class Style(
    val look: Look = Look.GLASS,
    val opacity: Int = DEFAULT_GLASS,
    val theme: Theme = Theme.AUTO,
) {
    fun json(): JSONObject =
        JSONObject().put("look", look.name).put("opacity", opacity).put("theme", theme.name)

    companion object {
        const val DEFAULT_GLASS = 45
        const val DEFAULT_SOLID = 100
        // A missing or unknown enum name makes valueOf throw, which runCatching turns into the
        // default; an opacity of 150 is clamped to 100, and a null object gives all defaults.
        fun of(j: JSONObject?): Style = if (j == null) Style() else Style(
            look = runCatching { Look.valueOf(j.optString("look")) }.getOrDefault(Look.GLASS),
            opacity = j.optInt("opacity", DEFAULT_GLASS).coerceIn(0, 100),
            theme = runCatching { Theme.valueOf(j.optString("theme")) }.getOrDefault(Theme.AUTO),
        )
    }
}
