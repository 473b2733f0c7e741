/*
 * Live turns a widget payload JSONObject into the display models Track, Custom and Activity, plus
 * status strings. All the presence readers walk the same presence.activities array, and they split
 * it by activity type. track reads the first type-2 activity, customStatus reads the first type-4
 * activity, and activities keeps every other type. The str and long helpers turn absent or
 * JSON-null keys into null, so callers can chain defaults with ?:. track and activities both
 * resolve images through assetUrl.
 */
package space.bradevex.companion.home

import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the live widget payload into display models. Presence arrives as raw
 * Discord activities, so the verb/progress/status/custom-status rules live here.
 */
object Live {

    /** A music activity, distilled to what the now-playing view renders. */
    class Track(
        val title: String,
        val artist: String,
        val art: String?,
        val startedAt: Long?,
        val durationMs: Long?,
        /** Set while paused; progress clamps there. */
        val pausedAt: Long?,
        val source: String,
    ) {
        /**
         * Elapsed ms runs from startedAt to pausedAt, or to now while playing, and is floored at
         * 0. For example, startedAt 1000 and pausedAt 4000 give 3000 whatever now is. Null when
         * there is no start.
         */
        fun position(now: Long = System.currentTimeMillis()): Long? {
            val start = startedAt ?: return null
            return ((pausedAt ?: now) - start).coerceAtLeast(0)
        }
        val paused get() = pausedAt != null
    }

    class Custom(val text: String?, val emoji: String?, val emojiUrl: String?)

    class Activity(
        val type: Int,
        val name: String,
        val details: String?,
        val state: String?,
        val image: String?,
        val start: Long?,
    )

    /**
     * Missing, JSON-null and blank values all come back as null, so an empty string never reaches
     * a model.
     */
    private fun str(o: JSONObject, k: String): String? =
        if (o.has(k) && !o.isNull(k)) o.optString(k).takeUnless { it.isNullOrBlank() } else null

    /**
     * Returns null only for a missing or JSON-null key, which keeps an absent value apart from 0.
     */
    private fun long(o: JSONObject, k: String): Long? =
        if (o.has(k) && !o.isNull(k)) o.optLong(k) else null

    /** SDK-normalized media wins; otherwise the first listening activity in the
     *  presence. Null means there's nothing playing to show. */
    fun track(d: JSONObject): Track? {
        // return@let leaves only the let block. So media without a title falls through to the
        // presence lookup instead of ending the call.
        d.optJSONObject("media")?.let { m ->
            val title = str(m, "title") ?: return@let
            return Track(
                title = title,
                artist = str(m, "artist").orEmpty(),
                art = str(m, "art_url"),
                startedAt = long(m, "started_at"),
                durationMs = long(m, "duration_ms"),
                pausedAt = long(m, "paused_at"),
                source = str(m, "source") ?: "desktop",
            )
        }
        // A payload with no presence or no activities array means nothing is playing.
        val acts = d.optJSONObject("presence")?.optJSONArray("activities") ?: return null
        for (i in 0 until acts.length()) {
            val a = acts.optJSONObject(i) ?: continue
            if (a.optInt("type") != 2) continue // listening
            val ts = a.optJSONObject("timestamps")
            val start = ts?.let { long(it, "start") }
            val end = ts?.let { long(it, "end") }
            // Only the first listening activity is used. Duration needs both timestamps; start
            // 1000 and end 181000 give 180000. pausedAt stays null because presence carries no
            // pause state.
            return Track(
                title = str(a, "details") ?: a.optString("name"),
                artist = str(a, "state").orEmpty(),
                art = assetUrl(a.optJSONObject("assets"), str(a, "application_id")),
                startedAt = start,
                durationMs = if (start != null && end != null) end - start else null,
                pausedAt = null,
                source = "spotify",
            )
        }
        return null
    }

    /**
     * A missing presence or a missing or blank discord_status both read as "offline".
     */
    fun status(d: JSONObject): String =
        d.optJSONObject("presence")?.let { str(it, "discord_status") } ?: "offline"

    /**
     * Any value outside the three known statuses shows as "Offline".
     */
    fun statusText(status: String): String = when (status) {
        "online" -> "Online"
        "idle" -> "Idle"
        "dnd" -> "Do not disturb"
        else -> "Offline"
    }

    /** Non-custom activities (custom status is shown separately). */
    fun activities(d: JSONObject): List<Activity> {
        val acts = d.optJSONObject("presence")?.optJSONArray("activities") ?: return emptyList()
        val out = mutableListOf<Activity>()
        for (i in 0 until acts.length()) {
            val a = acts.optJSONObject(i) ?: continue
            val type = a.optInt("type")
            // Type 4 is the custom status, which customStatus reads on its own.
            if (type == 4) continue
            out += Activity(
                type = type,
                name = a.optString("name"),
                details = str(a, "details"),
                state = str(a, "state"),
                image = assetUrl(a.optJSONObject("assets"), str(a, "application_id")),
                start = a.optJSONObject("timestamps")?.let { long(it, "start") },
            )
        }
        return out
    }

    fun customStatus(d: JSONObject): Custom? {
        val acts = d.optJSONObject("presence")?.optJSONArray("activities") ?: return null
        for (i in 0 until acts.length()) {
            val a = acts.optJSONObject(i) ?: continue
            // Only the first type-4 entry counts. If it has neither text nor an emoji object, the
            // result is null and later entries are not checked.
            if (a.optInt("type") != 4) continue
            val emoji = a.optJSONObject("emoji")
            val emojiId = emoji?.let { str(it, "id") }
            val emojiUrl = emojiId?.let { "https://cdn.discordapp.com/emojis/$it.png" }
            val text = str(a, "state")
            if (text == null && emoji == null) return null
            // Emoji without an id are passed on by name; custom ones get an image URL.
            val emojiText = if (emojiId == null && emoji != null) str(emoji, "name") else null
            return Custom(text, emojiText, emojiUrl)
        }
        return null
    }

    /**
     * Type 4 and any unknown type fall back to "Playing".
     */
    fun verb(type: Int): String = when (type) {
        0 -> "Playing"
        1 -> "Streaming"
        2 -> "Listening to"
        3 -> "Watching"
        5 -> "Competing in"
        else -> "Playing"
    }

    /** Resolve a Discord rich-presence asset to an http image URL. */
    fun assetUrl(assets: JSONObject?, appId: String?): String? {
        if (assets == null) return null
        // Keys are tried in order: large before small, and url before image. The first value that
        // matches a rule wins. A value that matches no rule moves the search on to the next key.
        for (key in listOf("large_url", "large_image", "small_url", "small_image")) {
            val v = str(assets, key) ?: continue
            when {
                v.startsWith("http://") || v.startsWith("https://") -> return v
                v.startsWith("mp:") -> return "https://media.discordapp.net/" + v.removePrefix("mp:")
                // Spotify cover: spotify:<id> to the CDN.
                v.startsWith("spotify:") -> return "https://i.scdn.co/image/" + v.removePrefix("spotify:")
                // A bare numeric id needs at least 5 digits and an appId. Without an appId, the
                // key is skipped.
                v.all(Char::isDigit) && v.length >= 5 && appId != null -> // app asset id
                    return "https://cdn.discordapp.com/app-assets/$appId/$v.png"
            }
        }
        return null
    }
}
