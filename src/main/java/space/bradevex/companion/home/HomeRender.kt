package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.glance.layout.ColumnScope
import org.json.JSONObject

/**
 * Renders the active home widget source inside Glance, and derives the title and tap link shown for it.
 */
object HomeRender {
    /** What the source list calls each view — the label fallback [title] shows when the source has none of its own. */
    val NAMES = mapOf(
        "nowplaying" to "Now playing", "discord" to "Discord status", "profile" to "Discord profile",
        "activities" to "Discord activities", "feeling" to "Mood",
        "phone" to "Phone", "calendar" to "Calendar", "weather" to "Weather",
        "recent" to "Recently played", "card" to "Profile card",
        "wallet" to "Crypto wallet", "github" to "GitHub",
        "countdown" to "Countdown", "clock" to "World clock", "note" to "Note",
        "image" to "Picture", "prices" to "Crypto prices", "anilist" to "AniList",
        "chess" to "Chess", "letterboxd" to "Letterboxd",
        "monkeytype" to "Monkeytype", "duolingo" to "Duolingo", "steam" to "Steam",
        "time" to "Day and time", "search" to "Search", "friends" to "Friends",
        "friendsonline" to "Friends online", "custom" to "Custom widget",
        "variable" to "Variable", "button" to "Button", "sports" to "Sports",
    )

    /** Sources that have no home-widget view. */
    val UNSUPPORTED = setOf("search", "card")

    /** WMO weather code → (short description, emoji). */
    private val WMO = mapOf(
        0 to ("clear" to "\u2600\uFE0F"), 1 to ("mainly clear" to "\uD83C\uDF24\uFE0F"),
        2 to ("partly cloudy" to "\u26C5"), 3 to ("overcast" to "\u2601\uFE0F"),
        45 to ("fog" to "\uD83C\uDF2B\uFE0F"), 48 to ("rime fog" to "\uD83C\uDF2B\uFE0F"),
        51 to ("light drizzle" to "\uD83C\uDF26\uFE0F"), 53 to ("drizzle" to "\uD83C\uDF26\uFE0F"),
        55 to ("heavy drizzle" to "\uD83C\uDF27\uFE0F"), 56 to ("freezing drizzle" to "\uD83C\uDF27\uFE0F"),
        57 to ("freezing drizzle" to "\uD83C\uDF27\uFE0F"), 61 to ("light rain" to "\uD83C\uDF26\uFE0F"),
        63 to ("rain" to "\uD83C\uDF27\uFE0F"), 65 to ("heavy rain" to "\uD83C\uDF27\uFE0F"),
        66 to ("freezing rain" to "\uD83C\uDF27\uFE0F"), 67 to ("freezing rain" to "\uD83C\uDF27\uFE0F"),
        71 to ("light snow" to "\uD83C\uDF28\uFE0F"), 73 to ("snow" to "\uD83C\uDF28\uFE0F"),
        75 to ("heavy snow" to "\u2744\uFE0F"), 77 to ("snow grains" to "\uD83C\uDF28\uFE0F"),
        80 to ("light showers" to "\uD83C\uDF26\uFE0F"), 81 to ("showers" to "\uD83C\uDF27\uFE0F"),
        82 to ("violent showers" to "\u26C8\uFE0F"), 85 to ("snow showers" to "\uD83C\uDF28\uFE0F"),
        86 to ("heavy snow showers" to "\u2744\uFE0F"), 95 to ("thunderstorm" to "\u26C8\uFE0F"),
        96 to ("thunderstorm, hail" to "\u26C8\uFE0F"), 99 to ("thunderstorm, hail" to "\u26C8\uFE0F"),
    )

    /** chain → asset key → (coin id, display symbol). "native" is the chain's own coin. */
    private val ASSETS = mapOf(
        "btc" to mapOf("native" to ("bitcoin" to "BTC")),
        "ltc" to mapOf("native" to ("litecoin" to "LTC")),
        "eth" to mapOf(
            "native" to ("ethereum" to "ETH"),
            "usdt" to ("tether" to "USDT"),
            "usdc" to ("usd-coin" to "USDC"),
        ),
        "sol" to mapOf("native" to ("solana" to "SOL"), "usdc" to ("usd-coin" to "USDC"), "usdt" to ("tether" to "USDT")),
        "trx" to mapOf("native" to ("tron" to "TRX"), "usdt" to ("tether" to "USDT")),
    )

    /** Chain key → display name. */
    private val CHAINS = mapOf("btc" to "Bitcoin", "eth" to "Ethereum", "sol" to "Solana", "ltc" to "Litecoin", "trx" to "Tron")

    /**
     * Fallback order is the source's own title, then a custom widget's name from its data, then
     * the label for the view, then for the type. "Bradevex" is used when there is no source or none
     * of these applies.
     */
    fun title(s: Source?, d: JSONObject?): String {
        if (s == null) return "Bradevex"
        if (s.title.isNotBlank()) return s.title
        // A custom widget carries its own name in its data.
        if (s.type == "custom") d?.optString("name")?.takeIf { it.isNotBlank() }?.let { return it }
        // The view's label wins over the type's. For example, view "friendsonline" gives "Friends
        // online".
        return NAMES[s.view] ?: NAMES[s.type] ?: "Bradevex"
    }

    /**
     * The page a tap on the widget should open, or null when the source has none.
     */
    fun link(s: Source, d: JSONObject): String? {
        // A missing config acts as empty, so every lookup in it reads "" and the link for that
        // view is null.
        val c = d.optJSONObject("config") ?: JSONObject()
        // Links are chosen by view, not type. Views without a case here never get a tap link.
        return when (s.view) {
            "image" -> c.optString("url").takeIf { it.isNotBlank() }
            "duolingo" -> linkUser(d, c)?.let { "https://www.duolingo.com/profile/$it" }
            "github" -> linkUser(d, c)?.let { "https://github.com/$it" }
            "anilist" -> c.optString("username").takeIf { it.isNotBlank() }?.let { "https://anilist.co/user/$it/" }
            "letterboxd" -> linkUser(d, c)?.let { "https://letterboxd.com/$it/" }
            "monkeytype" -> c.optString("username").takeIf { it.isNotBlank() }?.let { "https://monkeytype.com/profile/$it" }
            "chess" -> {
                val u = c.optString("username").takeIf { it.isNotBlank() } ?: return null
                // Any site other than "lichess", including none, opens chess.com.
                if (c.optString("site") == "lichess") "https://lichess.org/@/$u" else "https://www.chess.com/member/$u"
            }
            "steam" -> d.optString("url").takeIf { it.isNotBlank() }
            "sports" -> {
                // No sports object means no link. The game chosen, in order: a live one, then the
                // last one only if flagged recent, then the first upcoming one, then the last one
                // anyway. The first object present wins even when its url is blank, and a blank
                // url gives null without trying the next.
                val sp = d.optJSONObject("sports") ?: return null
                (sp.optJSONObject("live") ?: sp.optJSONObject("last")?.takeIf { it.optBoolean("recent") } ?: sp.optJSONArray("next")?.optJSONObject(0) ?: sp.optJSONObject("last"))
                    ?.optString("url")?.takeIf { it.isNotBlank() }
            }
            "custom" -> {
                // A custom widget without a design or a design root has no link.
                val design = d.optJSONObject("design") ?: return null
                val root = design.optJSONObject("root") ?: return null
                // aside_href is filled in from the data's context and then passed through
                // Kit.safeUrl. An empty result means no link.
                Kit.safeUrl(Kit.render(root.optString("aside_href"), Kit.ctxOf(d))).takeIf { it.isNotBlank() }
            }
            else -> null
        }
    }

    /** The data's username, else the configured one, trimmed; null when blank. */
    private fun linkUser(d: JSONObject, c: JSONObject): String? =
        d.optString("username").ifBlank { c.optString("username") }
            .trim()
            .takeIf { it.isNotBlank() }

    // ── Sources ────────────────────────────────────────────────────────────────────────────────
    @Composable
    fun Render(scope: ColumnScope, s: Source, d: JSONObject) = when (s.view) {
        "discord" -> Discord(scope, s, d)
        "nowplaying" -> NowPlaying(scope, s, d)
        "weather" -> Weather(scope, s, d)
        "wallet" -> Wallet(scope, s, d)
        "prices" -> Prices(scope, s, d)
        "phone" -> Phone(scope, s, d)
        "clock" -> WorldClock(scope, s, d)
        "time" -> DayTime(scope, s, d)
        "image" -> Picture(scope, s, d)
        "github" -> Github(scope, s, d)
        "anilist" -> Anilist(scope, s, d)
        "chess" -> Chess(scope, s, d)
        "letterboxd" -> Letterboxd(scope, s, d)
        "monkeytype" -> Monkeytype(scope, s, d)
        "duolingo" -> Duolingo(scope, s, d)
        "steam" -> Steam(scope, s, d)
        "sports" -> Sports(scope, s, d)
        "recent" -> Recent(scope, s, d)
        "friends", "friendsonline" -> Friends(scope, s, d)
        "feeling" -> Mood(scope, s, d)
        "calendar" -> Calendar(scope, s, d)
        "note" -> Note(scope, s, d)
        "button" -> PressButton(scope, s, d)
        "variable" -> Variable(scope, s, d)
        "custom" -> KitRender.Render(scope, s, d)
        "countdown" -> Countdown(scope, s, d)
        // Any other view falls back to the generic rendering.
        else -> Generic(scope, s, d)
    }

    /**
     * org.json's optString turns a JSON null into the text "null", so absent and null keys are
     * checked first and give null instead.
     */
    fun optNonBlankString(o: JSONObject, k: String): String? =
        if (!o.has(k) || o.isNull(k)) null else o.optString(k).takeIf { it.isNotBlank() }

    /** A JSON number, or null when the key is absent, null, or doesn't read as a number (NaN). */
    fun optDoubleOrNull(o: JSONObject, k: String): Double? {
        // The has/isNull check keeps absent and JSON-null keys from reaching optDouble.
        if (!o.has(k) || o.isNull(k)) return null
        // optDouble returns NaN when the value can't be read as a number.
        val v = o.optDouble(k)
        // A stored NaN also comes back null, the same as an unreadable value.
        return if (v.isNaN()) null else v
    }

}
