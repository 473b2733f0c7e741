package space.bradevex.companion.home

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.color.ColorProvider
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import java.text.DateFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.util.Calendar
import java.util.Currency
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import org.json.JSONArray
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
            "steam" -> d.s("url")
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
        (s(d, "username") ?: c.optString("username"))
            .trim()
            .takeIf { it.isNotBlank() }

    // ── Sources ────────────────────────────────────────────────────────────────────────────────
    @Composable
    fun Render(scope: ColumnScope, s: Source, d: JSONObject): Unit = when (s.view) {
        "discord" -> scope.Discord(s, d)
        "nowplaying" -> scope.NowPlaying(s, d)
        "weather" -> scope.Weather(s, d)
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
        "custom" -> with(KitRender) { scope.Render(s, d) }
        "countdown" -> scope.Countdown(s, d)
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

    internal fun s(o: JSONObject, k: String) = optNonBlankString(o, k)
    internal fun n(o: JSONObject, k: String) = optDoubleOrNull(o, k)


    // Up to [max] entries of the array, skipping those that are not objects.
    internal fun JSONArray?.objects(max: Int): List<JSONObject> =
        if (this == null) emptyList()
        else (0 until minOf(length(), max)).mapNotNull { optJSONObject(it) }
    @JvmName("objectsOf") internal fun objects(a: JSONArray?, max: Int) = a.objects(max)

    // Shows the source's error in place of its content; true when one was shown.
    @Composable
    private fun problemShown(scope: ColumnScope, source: Source, obj: JSONObject): Boolean {
        // Without an "error" value nothing is drawn and false lets the caller render the content.
        val err = obj.s("error") ?: return false
        Header(title(source, obj))
        T(err, size = 13.sp, color = LocalUi.current.muted, maxLines = 3)
        return true
    }

    // Muted empty-state line.
    @Composable
    private fun Empty(scope: ColumnScope, source: Source, obj: JSONObject, text: String) {
        Header(title(source, obj))
        T(text, size = 13.sp, color = LocalUi.current.muted, maxLines = 3)
    }

    // mm:ss, or h:mm:ss from one hour up.
    internal fun mmss(ms: Long): String {
        // Integer division drops partial seconds, and a negative input clamps to zero. For
        // example, 3_725_000 ms is 3725 s, shown as "1:02:05", and 65_000 ms shows as "01:05".
        val s = (ms / 1000).coerceAtLeast(0)
        return if (s >= 3600) {
            String.format("%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60)
        } else {
            String.format("%02d:%02d", s / 60, s % 60)
        }
    }

    // Localised currency amount; an unknown currency code falls back to "%.2f CODE".
    internal fun money(v: Double, fiat: String): String = runCatching {
        val format = NumberFormat.getCurrencyInstance()
        // Currency.getInstance throws on an unknown code, which runCatching turns into the plain
        // fallback format.
        format.currency = Currency.getInstance(fiat.uppercase(Locale.ROOT))
        // Small amounts keep up to four decimals so they don't round to zero; 0.01234 shows as
        // 0.0123.
        if (abs(v) < 1.0) format.maximumFractionDigits = 4
        format.format(v)
    }.getOrElse { String.format("%.2f %s", v, fiat.uppercase(Locale.ROOT)) }

    @Composable
    private fun ColumnScope.NowPlaying(source: Source, obj: JSONObject) {
        val ui = LocalUi.current
        val track = Live.track(obj)

        // Idle / stopped: no track to show.
        if (track == null) {
            Header(title(source, obj))
            Row(GlanceModifier.fillMaxWidth().defaultWeight(), verticalAlignment = Alignment.CenterVertically) {
                NothingPlayingRow(ui)(this)
            }
            return
        }
        // The position is read once so the bar and the time text show the same moment.
        val pos = track.position()
        val dur = track.durationMs
        val stateLabel = when {
            // Paused wins over the Spotify label.
            track.paused -> "Paused"
            track.source == "spotify" -> "Listening on Spotify"
            else -> "Now playing"
        }
        when {
            // Tall and narrow: artwork on top, title and artist below, then the progress.
            ui.tall && !ui.wide -> {
                // The art is as wide as the widget minus 28dp, but leaves 110dp of height for the
                // text and progress, and never drops below 48dp. At 200×250dp this gives min(172,
                // 140) = 140dp.
                val bannerH = (ui.size.width - 28.dp).coerceAtMost(ui.size.height - 110.dp).coerceAtLeast(48.dp)
                Pic(track.art, bannerH, radius = 12.dp)
                Gap(8.dp)
                T(track.title, size = 15.sp, bold = true)
                T(track.artist, size = 12.sp, color = ui.muted)
                Progress(track, pos, dur)
            }
            // Slim strip: art and text in one row.
            ui.small -> Row(GlanceModifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
                NowPlayingTrackSmall(ui, track)(this)
            }
            // Dashboard: header, an art/text row scaled to the height left, then the progress.
            ui.tall -> {
                // Reached only when the widget is tall and also wide, and not small, because the
                // earlier branches take the other cases.
                Header(stateLabel)
                // At 200dp of height the art is 80dp; at 150dp it would be 30dp, so it is raised
                // to 56dp.
                val art = (ui.size.height - 120.dp).coerceIn(56.dp, 140.dp)
                Row(GlanceModifier.fillMaxWidth().defaultWeight(), verticalAlignment = Alignment.CenterVertically) {
                    NowPlayingTrackMedium(track, art, ui)(this)
                }
                Gap(8.dp)
                Progress(track, pos, dur)
            }
            // Default: art beside a column of label, title, artist and progress.
            else -> {
                // At 80dp of height the art is 52dp; at 60dp it would be 32dp, so it is raised to
                // 44dp.
                val art = (ui.size.height - 28.dp).coerceIn(44.dp, 96.dp)
                Row(GlanceModifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
                    NowPlayingTrackLarge(track, art, stateLabel, ui, pos, dur)(this)
                }
            }
        }
    }

    // Progress bar with elapsed / total below it; nothing without a known duration.
    @Composable
    internal fun Progress(track: Live.Track, pos: Long?, dur: Long?) {
        val ui = LocalUi.current
        // A zero or negative duration would divide by zero below, so nothing is drawn for it.
        if (pos == null || dur == null || dur <= 0L) return
        Gap(6.dp)
        // The fill fraction is elapsed over total; 30_000 of 120_000 ms gives 0.25.
        Bar(pos.toFloat() / dur)
        Row(GlanceModifier.padding(top = 3.dp), verticalAlignment = Alignment.CenterVertically) {
            ProgressContent(pos, dur, track, ui)(this)
        }
    }

    // Presence colour per status.
    internal fun statusCol(ui: Ui, st: String): Col = when (st) {
        "online" -> Col(Color(0xFF23A55A), Color(0xFF23A55A))
        "idle" -> Col(Color(0xFFF0B232), Color(0xFFF0B232))
        "dnd" -> Col(Color(0xFFF23F43), Color(0xFFF23F43))
        else -> Col(Color(0xFF80848E), Color(0xFF80848E))
    }

    // Picture with a status dot in its bottom-end corner.
    @Composable
    internal fun Avatar(url: String?, status: String?, size: Dp) {
        val ui = LocalUi.current
        Box(GlanceModifier.size(size), Alignment.BottomEnd) {
            AvatarContent(url, size, status, ui)()
        }
    }


    @Composable
    private fun ColumnScope.Discord(source: Source, data: JSONObject) {
        val ui = LocalUi.current
        val profile = data.optJSONObject("profile") ?: JSONObject()
        // The name falls back from display_name to handle, then to "You".
        val handle = profile.s("display_name")
            ?: profile.s("handle")
            ?: "You"
        val status = Live.status(data)
        val custom = Live.customStatus(data)
        val acts = Live.activities(data)
        // Tall widgets fit one activity row per 54dp of height beyond the header, up to four.
        val allowed = if (ui.tall) ((ui.size.height.value - 90) / 54).toInt().coerceIn(1, 4) else 1
        // Example: a tall widget 200dp high fits (200 - 90) / 54 = 2 activity rows.
        val show = acts.take(allowed)

        // Identity row: avatar with status dot, name and status line.
        val avatar = if (ui.small) 40.dp else 52.dp
        Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            with(DiscordProfileRow(profile, status, avatar, handle, ui, custom)) { invoke() }
        }

        // Small widgets return here, so they never reach the activity list or the empty-state text
        // below.
        if (ui.small) {
            // Small widgets show only the first activity.
            acts.firstOrNull()?.let { a ->
                Gap(4.dp)
                T(Live.verb(a.type) + " " + a.name, size = 11.sp, color = ui.muted, maxLines = 2)
            }
            return
        }

        // Medium widgets with no activity show nothing under the identity row. Only tall ones
        // explain why.
        if (show.isEmpty()) {
            if (ui.tall) {
                Gap(10.dp)
                T(if (status == "offline") "Not on Discord right now" else "Not doing anything on Discord", size = 12.sp, color = ui.muted)
            }
            return
        }

        for (activity in show) {
            Gap(8.dp)
            Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                with(DiscordActivityRow(activity, ui)) { invoke() }
            }
        }
    }

    // WMO has no night codes, so clear skies get a moon at night.
    internal fun wmo(code: Int, day: Boolean): Pair<String, String> {
        // Unknown codes fall back to a dash label and a cloud.
        val e = WMO[code] ?: ("—" to "☁️")
        if (!day && code <= 1) return e.first to "🌙"
        return e
    }

    @Composable
    private fun ColumnScope.Weather(source: Source, data: JSONObject) {
        val ui = LocalUi.current
        // A missing location and a missing forecast get separate empty messages, so the user can
        // tell which one to fix.
        val loc = data.optJSONObject("location") ?: return Empty(this, source, data, "Set your location in Bradevex's widget settings.")
        val f = data.optJSONObject("forecast") ?: return Empty(this, source, data, "Couldn't get the forecast right now.")
        val (label, emoji) = wmo(f.optInt("code"), f.optBoolean("day", true))
        val unit = f.optString("unit", "°C")
        val temp = "${f.optDouble("temp").roundToInt()}$unit"
        val city = loc.s("label") ?: "Weather"

        if (ui.small) {
            // Small widgets: location, emoji and temperature, condition.
            T(city, size = 11.sp, color = ui.muted)
            Row(verticalAlignment = Alignment.CenterVertically) {
                WeatherIconRow(emoji, temp)
            }
            T(label, size = 11.sp, color = ui.muted)
            return
        }

        Header(title(source, data), city)
        Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            WeatherSummaryRow(emoji, temp, label, f, unit, ui)
        }
        if (ui.tall) {
            Gap(10.dp)
            Row(GlanceModifier.fillMaxWidth()) {
                with(WeatherHours(f, ui)) { Content() }
            }
        }
    }

    @Composable
    private fun ColumnScope.Countdown(source: Source, data: JSONObject) {
        val ui = LocalUi.current
        val cfg = data.optJSONObject("config") ?: JSONObject()
        // A bare yyyy-MM-dd value gets T00:00:00 appended so it counts down to midnight of that
        // day. Any other string goes to Kit.parseIso unchanged, and a missing or unparseable value
        // shows the empty message.
        val at = cfg.s("at")
            ?.let { if (Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(it)) "${it}T00:00:00" else it }
        val date = at?.let { Kit.parseIso(it) }
        // The title comes from config, then the source title if it isn't blank, then "Countdown".
        val title = cfg.s("title") ?: source.title.ifBlank { "Countdown" }
        val emoji = cfg.s("emoji")
        if (date == null) return Empty(this, source, data, "Pick a date for this countdown in Bradevex.")

        // Zero or negative means the moment has passed, and the widget shows "Now" instead of a
        // count.
        val ms = date.time - System.currentTimeMillis()
        val big: String
        val unit: String
        when {
            ms <= 0 -> { big = "Now"; unit = "it's here!" }
            // Under an hour shows whole minutes, truncated, so 3,599,999 ms shows 59.
            ms < 3_600_000 -> { big = "${ms / 60_000}"; unit = if (ms / 60_000 == 1L) "minute" else "minutes" }
            // For example, 5,400,000 ms shows "1h 30m".
            ms < 86_400_000 -> { big = "${ms / 3_600_000}h ${(ms % 3_600_000) / 60_000}m"; unit = "to go" }
            else -> { val d = ms / 86_400_000; big = "$d"; unit = if (d == 1L) "day" else "days" }
        }

        Header(title(source, data))
        Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            with(CountdownRow(emoji, ui, title, ms, big, unit)) { invoke() }
        }
        if (!ui.small) {
            // The date is formatted in the device's default locale and time zone.
            val df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT)
            T(df.format(date), size = 11.sp, color = ui.muted, modifier = GlanceModifier.padding(top = 4.dp))
        }
    }

    /**
     * Draws one resolved [Source] into a home-screen widget, built from Glance
     * composables (columns, rows, text and tappable pills).
     */
    /**
     * World Clock — the object's `zones` (at most four, only those naming a zone),
     * laid out by the widget's size.
     *
     * A compact widget shows the first place alone: its name, the time and the date
     * beneath. A wider one shows a header and the first two places side by side; a
     * tall one lists every place under the header, split by dividers.
     */
    @Composable
    private fun WorldClock(scope: ColumnScope, source: Source, view: JSONObject) {
        val ui = LocalUi.current
        val config = view.optJSONObject("config")
        // The cap of four applies before the filter, so entries past the fourth are never shown,
        // even when earlier ones name no zone.
        val zones = config?.optJSONArray("zones").objects(4)
            .filter { it.s("zone") != null }
        // The message replaces the whole face, so nothing else is drawn when no entry names a
        // zone.
        if (zones.isEmpty()) {
            Empty(
                scope,
                source,
                view,
                "Add some places to this clock in Bradevex.",
            )
            return
        }
        if (ui.small) {
            // Compact: the place's label (or the city part of the zone id), its time
            // and, under the time, the weekday and date.
            val first = zones.first()
            // With no label, the city part of the zone id is used: "America/New_York" gives "New
            // York".
            T(first.s("label")
                ?: first.optString("zone").substringAfterLast('/').replace('_', ' '),
                size = 12.sp, color = ui.muted)
            Clock(first.optString("zone"), 28.sp)
            // Both patterns are the same, so the date line reads the same whether or not 12-hour
            // time is in use.
            Clock(first.optString("zone"), 11.sp, f12 = "EEE d MMM", f24 = "EEE d MMM",
                color = ui.muted, bold = false)
        } else {
            Header(title(source, view))
            if (!ui.tall) {
                // Not tall: the first two places side by side.
                Row(modifier = GlanceModifier.fillMaxWidth()) {
                    // Only the tall layout shows the third and fourth places.
                    with(WorldClockColumns(zones.take(2), ui)) { Content() }
                }
            } else {
                // Tall: the places stacked as a divided list.
                zones.forEachIndexed { index, zone ->
                    if (index > 0) Divider()
                    Row(
                        modifier = GlanceModifier.fillMaxWidth().padding(vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) { with(WorldClockListRow(zone, ui)) { Content() } }
                }
            }
        }
    }

    /**
     * Day Time — a time face centred in the widget. The config's `hour12` and
     * `seconds` flags pick the time pattern.
     */
    @Composable
    private fun DayTime(scope: ColumnScope, source: Source, view: JSONObject) {
        val ui = LocalUi.current
        // An empty object stands in for a missing config, so both flags default to false and the
        // face shows "HH:mm".
        val config = view.optJSONObject("config") ?: JSONObject()
        val use12h = config.optBoolean("hour12", false)
        val seconds = config.optBoolean("seconds", false)
        val pattern = when {
            use12h && seconds -> "h:mm:ss a"
            use12h -> "h:mm a"
            seconds -> "HH:mm:ss"
            else -> "HH:mm"
        }
        Column(
            modifier = GlanceModifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { with(DayTimeColumn(config, ui, pattern)) { invoke() } }
    }

    /**
     * Note — a pinned note. The user's `text` is shown as written, under the
     * author's optional `title`. An empty note explains itself rather than showing
     * a blank pane.
     */
    @Composable
    private fun Note(scope: ColumnScope, source: Source, view: JSONObject) {
        val ui = LocalUi.current
        val config = view.optJSONObject("config") ?: JSONObject()
        val text = config.s("text")
        if (text == null) {
            Empty(
                scope,
                source,
                view,
                "This note is empty.",
            )
            return
        }
        val heading = config.s("title")
        // The custom title replaces the widget header, so the note never shows both.
        if (heading != null) {
            // The author titled the note — that title heads it.
            T(
                heading,
                size = 15.sp,
                emphasis = true
            )
            Gap(4.dp)
        } else {
            // No author title → the widget's header names the tile.
            Header(title(source, view))
        }
        T(text, size = 13.sp, max = 12)
    }

    /**
     * Variable — one value shown large, with an optional prefix/suffix and custom
     * label. Booleans read "Yes"/"No"; a blank value shows a dash.
     */
    @Composable
    private fun Variable(scope: ColumnScope, source: Source, view: JSONObject) {
        val ui = LocalUi.current
        val config = view.optJSONObject("config") ?: JSONObject()
        if (config.s("name") == null) {
            Empty(
                scope,
                source,
                view,
                "Pick a variable for this widget in Bradevex.",
            )
            return
        }
        // A null value becomes an empty string, which later shows as a dash.
        val value = when (val v = Kit.plain(view.opt("value"))) {
            null -> ""
            is Boolean -> if (v) "Yes" else "No"
            else -> Kit.str(v)
        }
        // The widget's own title wins; else the custom label, else "Variable".
        val variableLabel = config.s("label")
        Header(
            title = source.title.ifBlank { variableLabel ?: "Variable" }
        )
        // When the widget has its own title, the custom label tops the figure in capitals.
        if (source.title.isNotBlank() && variableLabel != null) {
            T(
                variableLabel.uppercase(),
                size = 10.sp,
                color = ui.muted,
                emphasis = true
            )
        }
        // A blank value shows only the dash, with no prefix or suffix. Otherwise the absent parts
        // drop out, so prefix "$", value "12" and suffix " kg" give "$12 kg".
        val number = if (value.isBlank()) "–" else
            listOfNotNull(
                config.s("prefix"),
                value,
                config.s("suffix")
            ).joinToString("")
        // Any style other than exactly "small", including none, gets the large figure.
        if (config.optString("style") == "small") {
            // The compact style: a smaller figure.
            T(
                number,
                size = 14.sp,
                mono = true,
                max = 4
            )
        } else {
            T(
                number,
                size = if (ui.small) 24.sp else 32.sp,
                emphasis = true,
                max = 2
            )
        }
    }

    /**
     * Press Button — fire one button from the home screen. A missing automation or a
     * button that is off or deleted shows a message instead. The pill's label is the
     * config's `label`, else the button's own, else "Press".
     */
    @Composable
    private fun PressButton(scope: ColumnScope, source: Source, view: JSONObject) {
        val ui = LocalUi.current
        val config = view.optJSONObject("config") ?: JSONObject()
        // This check comes before the button lookup, so an unconfigured widget asks for a pick
        // rather than reporting a deleted button.
        if (config.s("automation") == null) {
            Empty(
                scope,
                source,
                view,
                "Pick a button for this widget in Bradevex.",
            )
            return
        }
        val button = view.optJSONObject("button")
        if (button == null) {
            Empty(
                scope,
                source,
                view,
                "This button is off, or was deleted.",
            )
            return
        }
        val label = config.s("label")
            ?: button.s("label")
            ?: "Press"
        Header(title = source.title.ifBlank { label })
        config.s("caption")?.let { caption ->
            T(
                caption,
                modifier = GlanceModifier.padding(bottom = 6.dp),
                size = 13.sp,
                color = ui.muted,
                max = 2
            )
        }
        // The spacer takes the free space below the header/caption, so the pill
        // sits at the bottom.
        Spacer(modifier = with(scope) { GlanceModifier.defaultWeight() })
        // The large pill is used only when the style is exactly "big".
        KitRender.PressPill(button, label, big = config.optString("style") == "big")
    }

    /** Draws each widget section type from its JSON data. */
    @Composable
    private fun Picture(scope: ColumnScope, s: Source, d: JSONObject) {
        val ui = LocalUi.current
        val cfg = d.optJSONObject("config") ?: JSONObject()
        val url = cfg.s("url")
        if (url == null) {
            Empty(scope, s, d, "Add a picture link to this widget in Bradevex.")
            return
        }
        val caption = cfg.s("caption")
        // Room left for the picture: the cell minus its padding, and minus the caption line
        // when there is one.
        val pad = (if (ui.small) 20 else 28).dp
        val boxW = ui.size.width - pad
        // Example: a 150×150 dp cell that isn't small keeps 122×122 dp for the picture, or 122×102
        // dp with a caption.
        val boxH = ui.size.height - pad - (if (caption == null) 0 else 20).dp
        val contain = cfg.optString("fit") == "contain"
        // The height is floored at 1 so that a frame with no height left gives a large ratio
        // instead of dividing by zero or going negative.
        val bitmap = HomeImages.bitmap(
            ui.context, url,
            // Decode at the frame's long edge, capped at 720 px.
            ui.px(maxOf(boxW, boxH)).coerceAtMost(720),
            HomeImages.Shape.NONE,
            // fit=contain passes no ratio; otherwise the frame's width/height ratio.
            if (contain) 0f else boxW.value / boxH.value.coerceAtLeast(1f),
            ui.density * 12f,
        )
        Box(
            modifier = with(scope) { GlanceModifier.fillMaxWidth().defaultWeight() },
            contentAlignment = Alignment.Center,
        ) {
            // When no bitmap comes back, the weighted box still takes the space, so the caption
            // stays at the bottom.
            PictureContent(bitmap, caption)()
        }
        if (caption != null) T(caption, GlanceModifier.padding(top = 4.dp), size = 12.sp, color = ui.muted)
    }

    // ── prices ─────────────────────────────────────────────────────────────────────────
    internal fun coinName(id: String): String =
        id.split('-').joinToString(" ") { it.replaceFirstChar(Char::uppercase) }

    @Composable
    private fun Prices(scope: ColumnScope, s: Source, d: JSONObject) {
        val ui = LocalUi.current
        val prices = d.optJSONObject("prices")
        val cfg = d.optJSONObject("config")
        val fiat = (cfg ?: JSONObject()).optString("fiat").ifBlank { "usd" }
        val coins = prices?.keys()?.asSequence()?.toList() ?: emptyList()
        if (coins.isEmpty()) { Empty(scope, s, d, "Couldn't load prices right now."); return }
        if (ui.small) {
            // Compact cell: only the first coin with its price and 24h change.
            val coin = coins.first()
            val pd = prices!!.optJSONObject(coin) ?: return Empty(scope, s, d, "Couldn't load prices right now.")
            // Example: "bitcoin-cash" becomes "Bitcoin Cash".
            T(coinName(coin), size = 12.sp, color = ui.muted)
            T(money(pd.optDouble("price"), fiat), size = 20.sp, bold = true)
            // A change of exactly zero counts as good. For example, 2.345 shows as "+2.3%".
            pd.n("change24h")?.let { ch ->
                // Semantic colour for the 24h change.
                T(String.format("%+.1f%%", ch), size = 12.sp,
                    color = if (ch >= 0) ui.good else ui.bad)
            }
            return
        }
        Header(title(s, d))
        // Coins whose entry isn't an object are skipped, so fewer rows than the limit may show.
        coins.take(if (ui.tall) 6 else 3).forEach { coin ->
            val pd = prices!!.optJSONObject(coin) ?: return@forEach
            Row(GlanceModifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                PricesRowContent(coin, pd, fiat, ui)(this)
            }
        }
    }

    // ── wallet (on-chain balances) ─────────────────────────────────────────────────────
    @Composable
    private fun Wallet(scope: ColumnScope, s: Source, d: JSONObject) {
        if (problemShown(scope, s, d)) return
        val ui = LocalUi.current
        val cfg = d.optJSONObject("config") ?: JSONObject()
        val balances = d.optJSONObject("balances")
            ?: run { Empty(scope, s, d, "Couldn't read this wallet right now."); return }
        val prices = d.optJSONObject("prices") ?: JSONObject()
        val fiat = cfg.optString("fiat").ifBlank { "usd" }
        val chain = cfg.optString("chain").ifBlank { "btc" }
        // An unknown chain falls back to the btc asset table, but its subtitle stays empty.
        val assets = ASSETS[chain] ?: ASSETS["btc"]!!
        // Fiat total over the holdings that have a price; symbol and amount per holding.
        var fiatTotal = 0.0; var pricedAny = false
        val held = balances.keys().asSequence().map { rawSym ->
            val (coin, symbol) = assets[rawSym] ?: (rawSym to rawSym.uppercase())
            val amount = balances.optDouble(rawSym)
            // Holdings without a price add nothing to the total. pricedAny tells a real zero total
            // apart from having no prices at all.
            prices.optJSONObject(coin)?.n("price")?.let { price ->
                fiatTotal += price * amount; pricedAny = true
            }
            symbol to amount
        }.toList()
        Header(title(s, d), CHAINS[chain])
        if (ui.small) T(CHAINS[chain] ?: "Wallet", size = 11.sp, color = ui.muted)
        val totalText = if (pricedAny) money(fiatTotal, fiat)
            else held.joinToString(" + ") { (s, v) -> String.format("%.6f %s", v, s) }
        T(totalText, size = if (ui.small) 20.sp else 26.sp, bold = true)
        if (!ui.small && cfg.optBoolean("show_coins", true)) held.take(3).forEach { (s, v) ->
            val fmt = NumberFormat.getNumberInstance().apply { maximumFractionDigits = 6 }
            T("${fmt.format(v)} $s", size = 12.sp, color = ui.muted)
        }
    }


    // ─── GitHub: commit-calendar heatmap image ──────────────────────────────────

    @Composable
    private fun Github(scope: ColumnScope, s: Source, d: JSONObject) {
        if (problemShown(scope, s, d)) return
        val ui = LocalUi.current
        val days = d.optJSONArray("days") ?: JSONArray()
        val total = d.n("total")?.toLong()

        Header(title(s, d), d.s("username")?.let { "@$it" })
        Row(verticalAlignment = Alignment.Bottom) {
            GithubTotalRow(total, ui)
        }
        Gap(6.dp)
        val w = ui.size.width - (if (ui.small) 20 else 28).dp
        // The space left under the header is kept between 24 and 120 dp.
        val h = (ui.size.height - (if (ui.small) 70 else 92).dp).coerceIn(24.dp, 120.dp)
        val grid = grid(ui, days, ui.px(w), ui.px(h))
        if (grid != null) {
            Image(
                ImageProvider(grid), "Contribution graph",
                modifier = GlanceModifier.width(w).height((grid.height / ui.density).dp),
                contentScale = ContentScale.Fit,
            )
        }
    }

    /** GitHub-style cell grid as a bitmap: a faint foreground cell for level 0 and an accent alpha
     *  scale for levels 1..4. The column count is clamped to 4..53 weeks. */
    private fun grid(ui: Ui, days: JSONArray, w: Int, h: Int): Bitmap? {
        // Below 20×10 px nothing useful can be drawn, so no image is shown.
        if (days.length() == 0 || w < 20 || h < 10) return null
        // The cell size takes whichever fits: 7 rows down or 26 weeks across. For example, w = 300
        // and h = 70 give cell = min(10, 11.5) = 10, so 30 weeks fit.
        val cell = min(h / 7f, w / 26f) // nominal cell; gap = 18%, clamp the column count to fit
        val weeks = (w / cell).toInt().coerceIn(4, 53)
        // If the last entry is missing or its date does not parse, row 6 is used, so the newest
        // day sits at the bottom of the last column.
        val last = runCatching { LocalDate.parse(days.optJSONObject(days.length() - 1).optString("d")) }
            .map { it.dayOfWeek.value % 7 } // 0 = Sunday row
            .getOrDefault(6)
        // createBitmap rejects a zero width or height, so both are kept at least 1 px.
        val bmp = Bitmap.createBitmap((weeks * cell).toInt().coerceAtLeast(1), (7 * cell).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val base = Color(ui.now(ui.accent))
        val palette = listOf(
            Color(ui.now(ui.fg)).copy(alpha = if (ui.dark) 0.10f else 0.08f),
            base.copy(alpha = 0.35f), base.copy(alpha = 0.55f), base.copy(alpha = 0.78f), base,
        )
        val gap = cell * 0.18f
        // Walk back from the last cell (the last day's row in the last column) until the grid is full.
        val total = (weeks - 1) * 7 + last
        for (i in 0 until days.length()) {
            val cellIndex = total - i
            // Days older than the first cell have no room and are dropped.
            if (cellIndex < 0) break
            // A null entry still uses up its cell, so the days after it stay on their real
            // weekday.
            val day = days.optJSONObject(days.length() - 1 - i) ?: continue
            // A missing or out-of-range level is clamped to 0..4 before it indexes the five-colour
            // palette.
            paint.color = palette[day.optInt("l").coerceIn(0, 4)].toArgb()
            val x = (cellIndex / 7) * cell
            val y = (cellIndex % 7) * cell
            canvas.drawRoundRect(
                RectF(x + gap / 2, y + gap / 2, x + cell - gap / 2, y + cell - gap / 2),
                cell * 0.22f, cell * 0.22f, paint,
            )
        }
        return bmp
    }

    // ─── Monkeytype ─────────────────────────────────────────────────────────────

    @Composable
    private fun Monkeytype(scope: ColumnScope, s: Source, d: JSONObject) {
        if (problemShown(scope, s, d)) return
        val ui = LocalUi.current
        val bests = d.optJSONArray("bests").objects(10)
        val stats = d.optJSONObject("stats")

        if (bests.isEmpty()) return Empty(scope, s, d, "No personal bests yet.")
        // The 60s best is preferred, then 15s, then the first entry. first() cannot fail because
        // the list was checked for empty just above.
        val headline = bests.firstOrNull { it.optString("label") == "60s" }
            ?: bests.firstOrNull { it.optString("label") == "15s" } ?: bests.first()

        if (ui.small) {
            T(headline.optString("label") + " best", size = 11.sp, color = ui.muted)
            Row(verticalAlignment = Alignment.Bottom) {
                MonkeytypeTopRow(headline, ui)
            }
            T("${headline.optInt("acc")}% acc", size = 11.sp, color = ui.muted)
            return
        }

        Header(title(s, d), d.optJSONObject("config")?.s("username"))
        Row(modifier = GlanceModifier.fillMaxWidth()) {
            MonkeytypeBestsRow(bests, ui)
        }
        if (ui.tall && stats != null) {
            Gap(8.dp)
            val tests = stats.optInt("tests"); val hours = stats.optInt("hours"); val streak = stats.optInt("streak")
            // The streak part is left out when there is no streak.
            val streakPart = if (streak > 0) " · $streak day streak" else ""
            T("$tests tests · $hours h typing$streakPart", size = 12.sp, color = ui.muted)
        }
    }

    // ─── Duolingo ───────────────────────────────────────────────────────────────

    @Composable
    private fun Duolingo(scope: ColumnScope, s: Source, d: JSONObject) {
        if (problemShown(scope, s, d)) return
        val ui = LocalUi.current
        val streak = d.optInt("streak")
        if (ui.small) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                DuolingoStreakRow(streak)(this)
            }
            T("day streak", size = 11.sp, color = ui.muted)
            T("${Kit.compact(d.optDouble("total_xp"))} XP", size = 11.sp, color = ui.muted)
            return
        }
        Header(title(s, d), d.s("username"))
        Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            DuolingoAvatarRow(d, ui, streak)(this)
        }
        if (ui.tall) {
            Gap(8.dp)
            for (course in d.optJSONArray("courses").objects(4)) {
                Row(modifier = GlanceModifier.fillMaxWidth().padding(vertical = 2.dp)) {
                    DuolingoCourseRow(course, ui)(this)
                }
            }
        }
    }

    /**
     * The Glance composables that draw each home widget card.
     */

    // region per-widget bodies

    @Composable
    private fun Chess(scope: ColumnScope, src: Source, d: JSONObject) {
        with(scope) {
            // When this returns true, the body stops before any data is read.
            if (problemShown(scope, src, d)) return
            val cardUi = LocalUi.current
            // At most six ratings are ever drawn: one row of three, and a second row of three on
            // tall cards.
            val ratings = objects(d.optJSONArray("ratings"), 6)
            if (ratings.isEmpty()) return Empty(scope, src, d, "No ratings yet.")
            // "puzzle" and "puzzles" share an icon; any other mode falls back to the pawn.
            val ico = mapOf("bullet" to "⚡", "blitz" to "🔥", "rapid" to "⏱️", "classical" to "🐢", "daily" to "☀️", "puzzle" to "🧩", "puzzles" to "🧩")
            if (cardUi.small) {
                // The list is known to be non-empty here, so maxBy cannot throw; on a tie the
                // first entry wins, and a missing rating counts as 0.
                val best = ratings.maxBy { it.optInt("rating") }
                val mode = best.optString("mode")
                T("${ico[mode] ?: "♟️"} ${mode.replaceFirstChar { it.uppercase() }}", size = 11.sp, color = cardUi.muted)
                T(best.optInt("rating").toString(), size = 28.sp, bold = true)
                T(d.optJSONObject("config")?.s("username").orEmpty(), size = 11.sp, color = cardUi.muted)
                return
            }
            Header(title(src, d), d.optJSONObject("config")?.s("username"))
            Row(GlanceModifier.fillMaxWidth()) {
                ChessTopRatingsRow(ratings, cardUi, ico)(this)
            }
            if (cardUi.tall && ratings.size > 3) {
                Gap(8.dp)
                Row(GlanceModifier.fillMaxWidth()) {
                    ChessNextRatingsRow(ratings, ico, cardUi)(this)
                }
            }
        }
    }

    @Composable
    private fun Steam(scope: ColumnScope, src: Source, d: JSONObject) {
        with(scope) {
            if (problemShown(scope, src, d)) return
            val cardUi = LocalUi.current
            val ig = d.optJSONObject("in_game")?.s("name")
            val state = d.optString("state")
            val stateCol = when {
                // Being in a game outranks the online state, so its colour and text win even when
                // the state reads "online".
                ig != null -> Col(Color(0xFFA3CF06), Color(0xFF5C7E10))
                state == "online" -> Col(Color(0xFF57CBDE), Color(0xFF1A8BA0))
                else -> cardUi.muted
            }
            // Markup in the state text is stripped to plain words.
            val stateText = when {
                ig != null -> "Playing $ig"
                else -> d.s("state_text")?.replace(Regex("<[^>]+>"), " ")?.trim()
                    ?: state.replaceFirstChar { it.uppercase() }
            }
            Header(title(src, d))
            Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                SteamRow(d, cardUi, stateText, stateCol)
            }
        }
    }

    @Composable
    private fun Anilist(scope: ColumnScope, src: Source, d: JSONObject) {
        with(scope) {
            if (problemShown(scope, src, d)) return
            val cardUi = LocalUi.current
            val entries = objects(d.optJSONArray("entries"), 4)
            if (entries.isEmpty()) return Empty(scope, src, d, "Not watching anything right now.")
            Header(title(src, d))
            // Tall cards list up to three entries; other sizes show only the first.
            for ((i, e) in entries.take(if (cardUi.tall) 3 else 1).withIndex()) {
                if (i > 0) Gap(6.dp)
                Row(
                    GlanceModifier.fillMaxWidth().then(cardUi.open(e.s("url"))),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    AnilistCoverRow(e, cardUi)(this)
                }
            }
        }
    }


  /**
   * Letterboxd. Narrow widgets show only the latest film; wide ones show a row of as many films
   * as fit, between 2 and 6.
   */
  @Composable
  private fun Letterboxd(
    scope: ColumnScope,
    source: Source,
    obj: JSONObject,
  ) {
    if (problemShown(scope, source, obj)) return
    val ui = LocalUi.current
    val films = obj.optJSONArray("films").objects(8)
    if (films.isEmpty()) return Empty(scope, source, obj, "No films logged yet.")

    /** Letterboxd rating as filled stars - `2` → "★★", `3.5` → "★★★½". Empty for unrated. */
    fun stars(rating: Double?): String {
      rating ?: return ""
      // This truncates, so 3.9 gives three stars plus a half.
      val whole = rating.toInt()
      val half = if (rating % 1 >= 0.5) "½" else ""
      return "★".repeat(whole) + half
    }

    // Narrow: only the latest film.
    if (!ui.wide) {
      val film = films.first()
      Header(title(source, obj))
      Row(
        modifier = GlanceModifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        LetterboxdFilmRow(film, ::stars)
      }
      return
    }
    Header(title(source, obj), obj.s("username"))
    // Films per row: 60dp each after 28dp of padding, 2 to 6, with 6dp between them.
    val perRow = ((ui.size.width.value - 28) / 60).toInt().coerceIn(2, 6)
    // Width per film after the gaps, e.g. a 250dp widget: (250 - 28) / 60 = 3 films, then (222 - 2
    // × 6) / 3 = 70dp each.
    val cardW = ((ui.size.width.value - 28 - (perRow - 1) * 6) / perRow).dp
    val budget = (ui.size.height - 70.dp).coerceAtLeast(40.dp)
    // Titles are also capped at two thirds of the height left after 70dp. A 110dp-tall widget hits
    // the 40dp floor, so titles get about 26.7dp.
    val coverW = minOf(cardW, budget * 2f / 3f)
    Row(modifier = GlanceModifier.fillMaxWidth()) {
      LetterboxdFilmsRow(films, perRow, cardW, ui, coverW, ::stars)
    }
  }

  // ── Mood ───────────────────────────────────────────────────────────────────

  /**
   * Mood. Without a usable payload an empty state is shown; otherwise a header with when the mood
   * was set, the mood row, and the personal note underneath when there's room for it.
   */
  @Composable
  private fun Mood(
    scope: ColumnScope,
    source: Source,
    obj: JSONObject,
  ) {
    val ui = LocalUi.current
    val mood = obj.optJSONObject("mood")
    // `ok` counts as true when absent. A failed mood still renders if it carries a base mood.
    if (mood == null || (!mood.optBoolean("ok", true) && mood.s("base") == null)) {
      return Empty(
        scope,
        source,
        obj,
        mood?.s("error") ?: "Connect imood in Bradevex to show your mood.",
      )
    }
    Header(title(source, obj), mood.s("set_ago"))
    Row(
      modifier = GlanceModifier.fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      MoodRow(mood, ui)(this)
    }
    val personal = mood.s("personal")
    // The note needs a tall widget or one that isn't small.
    if (personal != null && (ui.tall || !ui.small)) {
      Gap(6.dp)
      T(
        "“$personal”",
        size = 12.sp,
        color = ui.muted,
        maxLines = 3,
      )
    }
  }

  // ── Recent ─────────────────────────────────────────────────────────────────

  /** Recent listens: as many rows as the height fits, 1 to 6. */
  @Composable
  private fun Recent(
    scope: ColumnScope,
    source: Source,
    obj: JSONObject,
  ) {
    val ui = LocalUi.current
    val tracks = obj.optJSONArray("tracks").objects(10)
    if (tracks.isEmpty()) return Empty(
      scope,
      source,
      obj,
      "Connect Last.fm or ListenBrainz in Bradevex to show your recent songs.",
    )
    Header(
      title(source, obj),
    )
    // A small widget reserves 20dp, otherwise 50dp, at 44dp per row. For example, a 200dp
    // non-small widget shows (200 - 50) / 44 = 3 rows.
    val rows = ((ui.size.height.value - (if (ui.small) 20 else 50)) / 44).toInt().coerceIn(1, 6)
    tracks.take(rows).forEachIndexed { i, t ->
      if (i > 0) Gap(5.dp)
      Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        RecentRowContent(t, ui)(this)
      }
    }
  }

  // ── Friends - who's online, statuses, who's around ─────────────────────────

  @Composable
  private fun Friends(
    scope: ColumnScope,
    source: Source,
    obj: JSONObject,
  ) {
    val ui = LocalUi.current
    val friends = obj.optJSONArray("friends").objects(50)
    // A friend with no status counts as offline.
    val online = friends.filter { (it.s("status") ?: "offline") != "offline" }
    if (friends.isEmpty()) return Empty(scope, source, obj, "Add friends on Bradevex to see who's around.")
    // The online count, with a strip of faces under it unless the config turns them off.
    if (source.view == "friendsonline" || !ui.tall) {
      Header(
        title(source, obj),
      )
      Row(verticalAlignment = Alignment.Bottom) {
        FriendsCountRow(online, ui, friends)(this)
      }
      val config = obj.optJSONObject("config")
      // Faces show unless `show_faces` is explicitly false. A missing config or key keeps them on.
      val showFaces = config?.optBoolean("show_faces", true) != false
      if (!showFaces || online.isEmpty()) return
      Gap(4.dp)
      // One face per 32dp, e.g. 150dp wide → 122 / 32 = 3 faces.
      val maxFaces = ((ui.size.width.value - 28) / 32).toInt().coerceIn(1, 8)
      Row {
        FriendsAvatarRow(online, maxFaces)(this)
      }
      return
    }
    Header(
      title(source, obj),
      "${online.size} online",
    )
    // Online friends first, then the rest - one list, not two sections.
    val offline = friends.filter { it !in online }
    val ordered = online + offline
    // For example, a 250dp-tall widget gives (250 - 50) / 40 = 5 rows.
    val maxRows = ((ui.size.height.value - 50) / 40).toInt().coerceIn(1, 8)
    for (friend in ordered.take(maxRows)) {
      Row(
        modifier = GlanceModifier
          .fillMaxWidth()
          .padding(vertical = 3.dp)
          .then(ui.open(friend.s("page_url"))),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        FriendRow(friend, ui)(this)
      }
    }
  }

    /**
     * Draws the home widget's facets from the companion's home data.
     *
     * Each facet is written once and reflowed for roomier watches through `ui.wide`.
     */

    @Composable
    private fun Phone(scope: ColumnScope, source: Source, d: JSONObject) {
        val ui = LocalUi.current
        val phone = d.optJSONObject("phone")
        if (phone == null) {
            Empty(scope, source, d, "Turn on syncing in the app to show your phone here.")
            return
        }
        val bat = phone.n("battery")?.toInt()
        Header(phone.s("label") ?: title(source, d))
        Row(verticalAlignment = Alignment.CenterVertically) {
            PhoneBattery(bat, ui, phone)(this)
        }
        // Charge as a bar, red at 15% and below.
        Bar((bat ?: 0) / 100f, if (bat != null && bat <= 15) ui.bad else ui.good)
        if (!ui.small) {
            Gap(4.dp)
            val warm = phone.n("temperature_c")?.let { "%.0f°C".format(it) }
            T(
                listOfNotNull(
                    if (phone.optBoolean("charging")) "Charging" else "On battery",
                    warm,
                    "Battery saver".takeIf { phone.optBoolean("battery_saver") },
                ).joinToString(" · "),
                size = 11.sp, color = ui.muted,
            )
        }
    }

    @Composable
    private fun Calendar(scope: ColumnScope, source: Source, d: JSONObject) {
        val ui = LocalUi.current
        val now = System.currentTimeMillis()
        val phone = d.optJSONObject("phone")
        val all = phone?.optJSONArray("calendar").objects(25)
            // An event stays listed until it ends.
            .filter { it.optLong("end_ms") > now }

        Header(title(source, d))
        if (all.isEmpty()) {
            T("Nothing coming up", size = 13.sp, color = ui.muted)
            return
        }
        // As many 38dp rows as the height leaves room for, between one and six.
        val rowDp = 38.dp
        // 40dp is kept for the header: a height of 200 gives (200 - 40) / 38 = 4 rows.
        val capacity = ((ui.size.height.value - 40) / rowDp.value).toInt().coerceIn(1, 6)
        for (e in all.take(capacity)) {
            val start = e.optLong("start_ms")
            // An event that has started but not yet ended is running.
            val isNow = start <= now
            Row(GlanceModifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                CalendarEventRow(ui, isNow, e, start, now)(this)
            }
        }
    }

    private fun scoreOf(m: JSONObject): String {
        val home = m.optJSONObject("home")?.s("score") ?: "–"
        val away = m.optJSONObject("away")?.s("score") ?: "–"
        return "$home–$away"
    }

    private fun clockOf(m: JSONObject, fetched: Long): String {
        if (m.optString("status") == "break") {
            val raw = m.optString("status_text")
            return when {
                // "HT", or any text with "half" in it, becomes "Half time".
                raw.equals("HT", true) || raw.contains("half", true) -> "Half time"
                raw.isNotBlank() -> raw
                else -> "Break"
            }
        }
        val c = m.optJSONObject("clock") ?: return m.optString("status_text")
        // A stopped clock shows its own text, else the match's status text.
        if (!c.optBoolean("running")) return c.optString("text").ifBlank { m.optString("status_text") }
        // Time since the fetch is added in seconds and held to 0..600, so an old fetch moves the
        // clock by at most ten minutes.
        val ageSec = ((System.currentTimeMillis() - fetched) / 1000).coerceIn(0, 600)
        // Counting starts at 1: 2700 seconds plus 30 gives 2730 / 60 + 1 = 46, shown as "46'".
        val total = ((c.optLong("seconds") + ageSec) / 60 + 1).toInt()
        val cap = c.optInt("max", 90)
        // Past the cap the extra time is shown as added time: with max 90 and a total of 93 this
        // gives "90+3'".
        return if (total > cap) "$cap+${total - cap}'" else "$total'"
    }

    private fun kickoffParts(ms: Long): Pair<String, String> {
        // kickoff() split into its day part and its time.
        val full = kickoff(ms)
        val time = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(ms))
        // Taking off " time" leaves "Today", "Tomorrow", a weekday or a date. It leaves "" when
        // there is no kickoff.
        return full.removeSuffix(" $time") to time
    }

    private fun kickoff(ms: Long): String {
        // A zero or negative time means no kickoff is known.
        if (ms <= 0) return ""
        // Day and year in the device's zone.
        fun cal(t: Long) = Calendar.getInstance().apply { timeInMillis = t }
            .let { it.get(Calendar.DAY_OF_YEAR) to it.get(Calendar.YEAR) }
        val today = cal(System.currentTimeMillis())
        val kickoff = cal(ms)
        val time = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(ms))
        // This is fractional days from now. Kickoffs in the past that are not today get the date
        // form.
        val days = (ms - System.currentTimeMillis()) / 86_400_000.0
        return when {
            kickoff == today -> "Today $time"
            // "Tomorrow" needs the next day of the year and at most 1.5 days ahead.
            days in 0.0..1.5 && kickoff.first == today.first + 1 -> "Tomorrow $time"
            days in 0.0..6.0 -> SimpleDateFormat("EEE", Locale.getDefault()).format(Date(ms)) + " $time"
            else -> SimpleDateFormat("d MMM", Locale.getDefault()).format(Date(ms)) + " $time"
        }
    }

    private fun goals(m: JSONObject): Pair<List<String>, List<String>> {
        // Insertion order keeps scorers in the order they first scored.
        val home = LinkedHashMap<String, MutableList<String>>()
        val away = LinkedHashMap<String, MutableList<String>>()
        val events = m.optJSONArray("events").objects(40)
            .filter { it.optString("type").let { t -> t == "goal" || t == "score" } }
        for (e in events) {
            var side = e.optString("side")
            // An own goal counts for the other side. Any side other than "home" then becomes
            // "home".
            if (e.optBoolean("own_goal")) side = if (side == "home") "away" else "home"
            // The surname when there is one, the name when there isn't.
            val player = e.optString("player").trim().split(" ")
                .let { parts -> if (parts.size > 1) parts.drop(1).joinToString(" ") else parts.first() }
                .ifBlank { e.optString("what").ifBlank { "Score" } }
            val target = if (side == "home") home else away
            // Repeat scorers share one entry, so two goals give "Souza 12, 67".
            target.getOrPut(player) { mutableListOf() }.add(e.optString("minute"))
        }
        fun fmt(m: Map<String, List<String>>) = m.map { (p, mins) -> "$p " + mins.joinToString(", ") }
        return fmt(home) to fmt(away)
    }

    /**
     * The longest of the side's names that fits [roomDp] at [sizeSp]; the
     * shortest when none fits.
     */
    private fun fitName(t: JSONObject?, roomDp: Float, sizeSp: Float): String? {
        if (t == null) return null
        // Width is estimated at 0.55 of the font size per character: at 12sp a character counts as
        // 6.6dp, so 60dp of room fits names of up to 9 characters.
        val charDp = sizeSp * 0.55f
        val candidates = listOf(t.optString("name"), t.optString("short"), t.optString("abbr"))
            .filter { it.isNotBlank() }.distinct()
            .sortedByDescending { it.length }
        // Candidates run longest first, so the first that fits is the longest that fits. With none
        // fitting, the last one is the shortest. Blank or repeated names are dropped first.
        return candidates.firstOrNull { it.length * charDp <= roomDp } ?: candidates.lastOrNull()
    }

    /** The race's short name, else its name, else the home side's name. */
    internal fun raceName(m: JSONObject): String =
        m.optString("short_name")
            .ifBlank { m.optString("name") }
            .ifBlank { m.optJSONObject("home")?.optString("name").orEmpty() }

    private fun isRace(m: JSONObject?) = m?.optString("sport") == "racing"

    /** The first name in the race's order, if there is one. */
    private fun raceWinner(m: JSONObject): String? =
        m.optJSONObject("situation")?.optJSONArray("order")?.optJSONObject(0)
            ?.optString("name")?.takeIf { it.isNotBlank() }

    private fun shortName(t: JSONObject?) = listOf(t?.optString("short"), t?.optString("name"))
        .mapNotNull { it?.ifBlank { null } }.minByOrNull { it.length } ?: ""

    /** The most compact name a side has: its abbreviation, else [shortName]. */
    private fun tinyName(t: JSONObject?): String =
        t?.optString("abbr")?.ifBlank { null } ?: shortName(t)

    private fun listLine(ui: Ui, m: JSONObject, last: Boolean = false): String {
        // Finished entries carry no time stamp. They show a score or a winner instead.
        val stamp = if (last) "" else {
            val k = m.optLong("start")
            if (ui.wide) kickoff(k) else kickoffParts(k).first
        }
        val body = when {
            // Narrow layouts drop " GP" and keep only the winner's last word.
            isRace(m) && !ui.wide -> raceName(m).removeSuffix(" GP") +
                if (last) raceWinner(m)?.let { ": " + it.substringAfterLast(' ') }.orEmpty() else ""
            isRace(m) -> raceName(m) +
                if (last) raceWinner(m)?.let { ": won by $it" }.orEmpty() else ""
            !ui.wide -> tinyName(m.optJSONObject("home")) + " " +
                (if (last) scoreOf(m) else "v") + " " + tinyName(m.optJSONObject("away"))
            else -> line(m, withScore = last)
        }
        // A blank stamp is dropped, so the line never starts with " · ".
        return listOf(stamp, body).filter { it.isNotBlank() }.joinToString(" · ")
    }

    private fun line(m: JSONObject, withScore: Boolean = false): String =
        if (isRace(m)) {
            raceName(m) + if (withScore) raceWinner(m)?.let { ": won by $it" }.orEmpty() else ""
        } else {
            shortName(m.optJSONObject("home")) + " " + (if (withScore) scoreOf(m) else "v") + " " +
                shortName(m.optJSONObject("away"))
        }


    // ── Sports ──────────────────────────────────────────────────────────────────

    /**
     * Score board: team names and logos around the score. Widths are estimated
     * as characters · size · 0.55; names are picked to fit the room that is left.
     */
    @Composable
    private fun SportsBoard(item: JSONObject, middle: String, under: String, col: Col, big: Boolean) {
        // The longest of a team's name and short name whose estimated width fits the budget.
        fun fits(sp: Float, team: JSONObject?, budget: Float): String? {
            // optString yields an empty string for a missing key, so the blank filter removes
            // absent names and filterNotNull only removes an absent team.
            val names = listOf(team?.optString("name"), team?.optString("short")).filterNotNull()
                .filter { it.isNotBlank() }
            // Longest first, so the full name wins whenever it fits. At 13 sp and a budget of 60,
            // 60 / 7.15 ≈ 8.4, so names of up to 8 characters fit.
            return names.sortedByDescending { it.length }.firstOrNull { it.length * sp * 0.55f <= budget }
        }

        val ui = LocalUi.current
        val usable = ui.size.width.value - (if (ui.small) 20f else 28f)
        // A race has no sides to fit, so the title stands alone beside the home logo and the
        // method stops here.
        if (isRace(item)) {
            val home = item.optJSONObject("home")
            val logo = home?.s("logo")
            Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                SportsRaceRow(ui, big, logo, usable, item, middle, under, col)(this)
            }
            return
        }
        val nameSp = 13f
        // Middle texts longer than 6 characters fall back to the name size so they stay on one line.
        val scoreSp = if (middle.length > 6) 13f else if (big) 26f else 20f
        // Score column width, e.g. middle "2 - 1" at 20 sp gives 5 · 20 · 0.55 = 55 and under
        // "FT" gives 2 · 11 · 0.55 = 12.1, so max plus 12 is 67.
        val scoreW = max(middle.length * scoreSp * 0.55f, under.length * 11f * 0.55f) + 12f
        val logoDp = if (big) 30f else if (ui.small) 22f else 24f
        val room = usable - scoreW
        // Per side: with a logo and a gap beside the name, or the name alone.
        val trial = (room - 2 * logoDp - 12f) / 2
        val full = room / 2
        var homeName: String? = null
        var awayName: String? = null
        var inline = true
        // On small tiles no names are fitted, so both stay null and render empty, while inline
        // stays true and the logos still show.
        if (!ui.small) {
            val a = fits(nameSp, item.optJSONObject("home"), trial)
            val b = fits(nameSp, item.optJSONObject("away"), trial)
            val c = fits(nameSp, item.optJSONObject("home"), full)
            val d = fits(nameSp, item.optJSONObject("away"), full)
            // Both names must fit the same width, or the sides would differ. If they fit beside
            // logos, keep the logos. Otherwise drop the logos for the full width. Otherwise keep
            // the logos and let fitName shorten the names.
            if (a != null && b != null) {
                homeName = a
                awayName = b
            } else if (c != null && d != null) {
                homeName = c
                awayName = d
                inline = false
            } else {
                homeName = fitName(item.optJSONObject("home"), trial, nameSp)
                awayName = fitName(item.optJSONObject("away"), trial, nameSp)
            }
        }
        Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Logos sit beside the names only while both names fit the tighter width.
            SportsBoardRow(inline, item, logoDp.dp, homeName, nameSp, middle, scoreSp, under, col, ui, awayName)
        }
    }

    @Composable
    internal fun Logo(url: String?, size: Dp) {
        val ui = LocalUi.current
        // When no bitmap comes back, a spacer of the same size holds the logo's place so the row
        // does not shift.
        val cappedPx = ui.px(size).coerceAtMost(720)
        if (url != null && HomeImages.bitmap(ui.context, url, cappedPx, HomeImages.Shape.ROUNDED) != null) {
            Pic(url, size, modifier = GlanceModifier.padding(top = 4.dp))
        } else {
            Spacer(GlanceModifier.size(size))
        }
    }

    // ── Goals ───────────────────────────────────────────────────────────────────

    /** The number of goal lines the sports tile has room for. Zero means no goals row at all. */
    private fun linesLeft(ui: Ui, big: Boolean): Int {
        // Not small and big gives 28 + 28 + 52 + 6 = 114; at 200 tall, (200 − 114) / 15.5 ≈ 5.5,
        // so 5 lines.
        val used = (if (ui.small) 20f else 28f) + (if (ui.small) 0f else 28f) + (if (big) 52f else 40f) + 6f
        return ((ui.size.height.value - used) / 15.5f).toInt().coerceAtLeast(0)
    }

    /** The goals of both teams side by side, cut to the given number of lines. */
    @Composable
    private fun SportsGoals(scope: ColumnScope, item: JSONObject, lines: Int) {
        // A list over budget ends in a '+N more' line.
        fun cut(lines: Int, rows: List<String>): List<String> =
            if (rows.size > lines) rows.take(lines - 1) + "+${rows.size - lines + 1} more" else rows

        val ui = LocalUi.current
        if (lines <= 0) return
        val (h, a) = goals(item)
        if (h.isEmpty() && a.isEmpty()) return
        Gap(4.dp)
        Row(modifier = GlanceModifier.fillMaxWidth()) {
            // With 5 goals and 3 lines the column shows 2 goals and "+3 more". With 1 line it
            // shows only the "+N more" line.
            SportsGoalsRow(h, lines, ui, a, ::cut)
        }
    }

    /** Goal lines of the side with the most goals. */
    private fun goalRows(m: JSONObject): Int { val (h, a) = goals(m); return max(h.size, a.size) }

    /**
     * Renderers for the widget body kinds, plus the fallback that lays out
     * arbitrary widget configs.
     */

    // Shows, in order of preference: a live match, a recent result, the next
    // fixture, or the last result.
    @Composable
    private fun Sports(scope: ColumnScope, source: Source, obj: JSONObject) {
        if (problemShown(scope, source, obj)) return
        val ui = LocalUi.current
        val sports = obj.optJSONObject("sports") ?: return Empty(scope, source, obj, "Pick a team in Bradevex.")
        val title = source.title.ifBlank {
            sports.optJSONObject("team")?.optString("name")?.takeIf { it.isNotBlank() } ?: "Sports"
        }
        val provider = sports.optString("source").ifBlank { "FotMob" }
        // With no `_fetched` time, the clock is worked out from the current time.
        val fetched = obj.optLong("_fetched", System.currentTimeMillis())
        val live = sports.optJSONObject("live")
        val last = sports.optJSONObject("last")
        val next = objects(sports.optJSONArray("next"), 5)
        val recent = last != null && last.optBoolean("recent")
        val big = ui.tall && ui.wide
        val budget = linesLeft(ui, big)
        // The stale warning is shown only on tall widgets, where there is a spare line for it.
        val stale = ui.tall && sports.optBoolean("stale")
        // The stale warning takes one line of its own.
        var left = if (stale) budget - 1 else budget
        when {
            live != null -> {
                Header(title, "\u25cf Live \u00b7 $provider")
                // Races have no score or match clock, so their status text takes the score slot.
                val score = if (isRace(live)) live.optString("status_text") else scoreOf(live)
                SportsBoard(live, score, if (isRace(live)) "" else clockOf(live, fetched), ui.good, big)
                if (!ui.small) {
                    val goals = minOf(goalRows(live), left)
                    SportsGoals(scope, live, goals)
                    left -= goals
                }
                // The last play can wrap to two lines (`maxLines = 2`), so two lines must remain.
                if (left >= 2) {
                    live.optJSONObject("situation")?.s("last_play")?.let { play ->
                        Gap(4.dp)
                        T(play, size = 11.sp, color = ui.muted, maxLines = 2)
                        left -= 2
                    }
                }
                if (left >= 1) {
                    val parts = if (ui.wide) listOfNotNull(live.s("league"), live.s("venue"))
                        else listOfNotNull(live.s("league"))
                    parts.joinToString(" \u00b7 ").takeIf { it.isNotBlank() }?.let { meta ->
                        Gap(4.dp)
                        T(meta, size = 11.sp, color = ui.muted)
                    }
                }
            }
            last != null && recent -> {
                Header(title, provider)
                // With no known winner, a finished race still reads "Finished".
                val status = if (isRace(last)) raceWinner(last)?.let { "Won by $it" } ?: "Finished"
                    else last.optString("status_text").ifBlank { "Full time" }
                val score = if (isRace(last)) "" else scoreOf(last)
                SportsBoard(last, score, status, ui.muted, big)
                // Keep one line free for the next fixture when there is room.
                val nextRow = if (next.isNotEmpty() && left >= 2) 1 else 0
                if (!ui.small && !isRace(last)) {
                    // The goal list may only use lines not held back for the next-fixture row.
                    val goals = minOf(goalRows(last), left - nextRow)
                    SportsGoals(scope, last, goals)
                    // `goals` is negative when `left` already is. The clamp keeps it from adding
                    // lines back to the budget.
                    left -= goals.coerceAtLeast(0)
                }
                if (left - nextRow >= 1) {
                    last.optJSONObject("potm")?.s("name")?.let { potm ->
                        Gap(2.dp)
                        T("\u2b50 $potm", size = 11.sp, color = ui.muted)
                        left--
                    }
                }
                // This is checked again because the goals and player-of-the-match lines may have
                // used up the reserved line.
                if (nextRow == 1 && left >= 1) {
                    val upcoming = next.first()
                    Gap(4.dp)
                    T("NEXT \u00b7 ${listLine(ui, upcoming)}", size = 11.sp, color = ui.muted)
                }
            }
            next.isNotEmpty() -> {
                val upcoming = next.first()
                Header(title, provider)
                val (day, time) = kickoffParts(upcoming.optLong("start"))
                // For races, day and time share the score slot; for matches, time is the main
                // figure and day goes in the status.
                SportsBoard(upcoming, if (isRace(upcoming)) "$day $time" else time, if (isRace(upcoming)) "" else day,
                    ui.muted, big)
                if (last != null && left >= 1) {
                    Gap(6.dp)
                    T("LAST \u00b7 ${listLine(ui, last, true)}", size = 11.sp, color = ui.muted)
                    left--
                }
                // `take` throws on a negative count, and `left` can be negative when a stale line
                // was reserved from a budget of zero.
                for (match in next.drop(1).take(left.coerceAtLeast(0))) {
                    Gap(3.dp)
                    T(listLine(ui, match), size = 11.sp, color = ui.muted)
                }
            }
            last != null -> {
                Header(title, provider)
                val score = if (isRace(last)) "" else scoreOf(last)
                val status = if (isRace(last)) raceWinner(last)?.let { "Won by $it" } ?: ""
                    else last.optString("status_text")
                SportsBoard(last, score, status, ui.muted, big)
            }
            else -> Empty(scope, source, obj, "No matches coming up.")
        }
        if (stale) {
            Gap(4.dp)
            T(sports.optString("error"), size = 10.sp, color = ui.warn)
        }
    }

    @Composable
    private fun Generic(scope: ColumnScope, source: Source, obj: JSONObject) {
        if (problemShown(scope, source, obj)) return
        val ui = LocalUi.current
        Header(title(source, obj), null, null, true)
        val lines = mutableListOf<Pair<String, String>>()
        genericCollect(lines, obj)
        // Config values follow the top-level ones, so the top-level keys fill the row limit first;
        // a key present in both can show twice.
        genericCollect(lines, obj.optJSONObject("config"))
        if (lines.isEmpty()) {
            T("Open Bradevex to see this widget.", size = 12.sp, color = ui.muted, maxLines = 2)
            return
        }
        // Tall widgets show up to 6 rows, short ones up to 3.
        lines.take(if (ui.tall) 6 else 3).forEach { (k, v) ->
            Row(GlanceModifier.fillMaxWidth().padding(vertical = 1.dp)) {
                GenericFieldRow(k, ui, v)(this)
            }
        }
    }

    // Plain values become label/value rows; blank strings and links are skipped.
    private fun genericCollect(out: MutableList<Pair<String, String>>, obj: JSONObject?) {
        if (obj == null) return
        // These keys identify the widget or already appear in the header.
        val skip = setOf("id", "type", "title")
        val keys = obj.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            if (k in skip) continue
            val v = obj.opt(k)
            when {
                v is String && v.isNotBlank() && !v.startsWith("http") -> out.add(k to v)
                v is Number || v is Boolean -> out.add(k to Kit.str(Kit.plain(v)))
            }
        }
    }

}

/** [HomeRender.optNonBlankString] and [HomeRender.optDoubleOrNull] as the renderers call them. */
internal fun JSONObject.s(k: String) = HomeRender.optNonBlankString(this, k)
internal fun JSONObject.n(k: String) = HomeRender.optDoubleOrNull(this, k)
