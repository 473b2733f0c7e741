package space.bradevex.companion.home

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidgetManager
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject
import space.bradevex.companion.Prefs

/**
 * Refreshes home screen widgets in the background: fetches the data of each
 * placed widget, downloads the images it draws, stores the data, then redraws.
 *
 * A 404 marks the widget removed, a 401 marks it signed out, and any other
 * failure marks it offline.
 */
object HomeRefresh {

    /**
     * SupervisorJob keeps one failed refresh from cancelling the scope and later launches. IO
     * suits the network and disk work below.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // One refresh at a time.
    private val lock = Mutex()

    /** Refresh in the background. Null keys = every widget on the home screen. */
    fun launch(context: Context, keys: Set<String>? = null) {
        // The application context outlives the coroutine, so no Activity or receiver context is
        // held by it.
        val app = context.applicationContext
        // Any failure of the pass is dropped here, so none escapes the launch.
        scope.launch { runCatching { run(app, keys) } }
    }

    /** Redraw one widget from stored data, without fetching anything. */
    fun redraw(context: Context, appWidgetId: Int) {
        val app = context.applicationContext
        scope.launch {
            runCatching {
                // Failures in this block, including from an id with no Glance widget, are dropped
                // silently.
                val glanceId = GlanceAppWidgetManager(app).getGlanceIdBy(appWidgetId)
                val kind = HomeWidgets.kindOf(app, appWidgetId)
                HomeWidgets.redraw(app, listOf(
                    HomeWidgets.Placed(glanceId, appWidgetId, kind, HomeWidgets.widget(kind), null)
                ))
            }
        }
    }

    /**
     * Refresh only the widgets that depend on what changed. Maps each of the
     * given change names to the widget sources it affects.
     */
    fun onState(context: Context, what: List<String>) {
        val app = context.applicationContext
        scope.launch {
            val keys = HomeWidgets.placed(app).mapNotNull { it.source }.filter { s ->
                what.any { w -> when {
                    w == "all" -> true
                    w == "media" -> s.view == "nowplaying"
                    w == "presence" -> s.view == "discord" || s.view == "nowplaying" ||
                        s.type == "friends" || s.type == "friendsonline"
                    // Any "kit:" change refreshes every custom widget, whatever follows the
                    // prefix.
                    w.startsWith("kit:") -> s.type == "custom"
                    w == "variables" -> s.type == "custom" || s.type == "variable"
                    w.startsWith("sports:") -> s.type == "sports"
                    w == "layout" -> s.kind == "widget"
                    else -> false
                } }
            }.map { it.key }.toSet()
            // When nothing matched, the lock is not taken and nothing is redrawn.
            if (keys.isNotEmpty()) runCatching { run(app, keys) }
        }
    }

    /** Null keys = every placed widget; otherwise only widgets whose source key is listed. */
    suspend fun run(context: Context, keys: Set<String>? = null): Unit = lock.withLock {
        val placed = HomeWidgets.placed(context)
        // With no widgets placed, nothing is fetched, marked or pruned.
        if (placed.isEmpty()) return@withLock

        val prefs = Prefs(context)
        // Widgets sharing a source key are fetched once per pass.
        val sources = placed.mapNotNull { it.source }.distinctBy { it.key }
        val targets = sources.filter { keys == null || it.key in keys }

        // When signed out, nothing is fetched and no problem is saved. The redraw below still uses
        // stored data.
        if (prefs.signedIn && targets.isNotEmpty()) {
            val me = HomeApi.me(context)
            if (me == null) {
                // No account reply: mark the widgets offline.
                for (s in targets) HomeStore.saveProblem(context, s.key, "offline")
            } else {
                // Live widgets share one user response.
                val cache = mutableMapOf<String, HomeApi.Response>()
                // Each fetch catches its own failure, so one bad source doesn't stop the rest.
                for (s in targets) fetch(context, me, s, cache)
            }
            // Only count a whole-screen pass as "the widgets last ran".
            if (keys == null) { HomeStore.markRun(context); HomeImages.prune(context) }
        }

        // Redraw even when nothing was fetched.
        HomeWidgets.redraw(context, placed.filter { keys == null || it.source?.key in keys })
    }

    /** Fetch one source now and return what is stored for it. */
    fun fetch(context: Context, s: Source): Entry? {
        val me = HomeApi.me(context)
        if (me == null) HomeStore.saveProblem(context, s.key, "offline")
        else fetch(context, me, s, LinkedHashMap())
        return HomeStore.entry(context, s.key)
    }

    private fun fetch(
        context: Context, me: String, s: Source, users: MutableMap<String, HomeApi.Response>,
    ) {
        // Any thrown error, from network or parsing, becomes "offline" for this source only.
        runCatching {
            // Live widgets read the user record, fetched once per pass.
            val r = if (s.live) users.getOrPut("me") { HomeApi.user(context, me) } else HomeApi.widget(context, me, s.id, s.type == "sports")
            store(context, s, r) { if (s.live) live(it) else extend(context, s, it) }
        }.onFailure { HomeStore.saveProblem(context, s.key, "offline") }
    }

    /**
     * Handle one response: 404 and 401 become problems, otherwise download
     * the images the data needs and keep the data.
     */
    private fun store(
        context: Context, s: Source, r: HomeApi.Response, tidy: (JSONObject) -> JSONObject,
    ) {
        // 404 and 401 are checked before the general !ok branch so they keep their own problem.
        when {
            r.code == 404 -> HomeStore.saveProblem(context, s.key, "removed")
            r.code == 401 -> HomeStore.saveProblem(context, s.key, "signed_out")
            !r.ok -> HomeStore.saveProblem(context, s.key, "offline")
            else -> {
                // An OK reply with no parseable body is stored as an empty object.
                val data = tidy(r.json() ?: JSONObject())
                // A deleted custom widget answers OK with an error body; treat it as removed.
                if (s.type == "custom" && data.optString("error") == "This widget was deleted.") {
                    HomeStore.saveProblem(context, s.key, "removed"); return
                }
                // Images are fetched before the data is saved.
                for ((url, px) in images(s, data)) HomeImages.fetch(context, url, px)
                HomeStore.saveData(context, s.key, data)
            }
        }
    }

    /** Keep only the fields a live widget draws from, without the media's lyrics. */
    private fun live(u: JSONObject): JSONObject = JSONObject().apply {
        // JSONObject.put with a null value leaves the key out, so missing fields stay absent.
        put("presence", u.opt("presence"))
        put("media", u.optJSONObject("media")?.apply { remove("lyrics") })
        put("phone", u.opt("phone"))
        put("last_seen", u.opt("last_seen"))
        u.optJSONObject("profile")?.let { p ->
            put("profile", JSONObject().apply {
                for (name in listOf("display_name", "avatar_url", "handle", "page_url", "username")) put(name, p.opt(name))
            })
        }
    }

    /**
     * Data the widget shows that the response lacks: recent tracks from
     * ListenBrainz, a fetch time for sports, and the forecast for a weather
     * widget's location.
     */
    private fun extend(context: Context, s: Source, data: JSONObject): JSONObject = data.apply {
        when (s.type) {
            "recent" -> if (isNull("tracks") || !has("tracks")) {
                optString("listenbrainz_user").takeIf { it.isNotBlank() }?.let { user ->
                    listens(context, user)?.let { put("tracks", it) }
                }
            }
            "sports" -> put("_fetched", System.currentTimeMillis())
            "weather" -> optJSONObject("location")?.let { loc ->
                weather(context, loc.optDouble("latitude"), loc.optDouble("longitude"))?.let { put("forecast", it) }
            }
        }
    }

    /**
     * Current conditions, up to six coming hours and today's high and low
     * from Open-Meteo. Null when the coordinates are missing or no answer came.
     */
    private fun weather(context: Context, lat: Double, lon: Double): JSONObject? {
        // optDouble gives NaN for a missing or non-numeric coordinate.
        if (lat.isNaN() || lon.isNaN()) return null
        val url = "${Prefs(context).weatherUrl}/v1/forecast" +
            "?latitude=$lat&longitude=$lon" +
            "&current=temperature_2m,apparent_temperature,is_day,weather_code" +
            "&hourly=temperature_2m,weather_code,is_day" +
            "&daily=temperature_2m_max,temperature_2m_min" +
            "&forecast_days=2&timezone=auto"
        val j = HomeApi.public(url) ?: return null
        val cur = j.optJSONObject("current") ?: return null
        val hourly = j.optJSONObject("hourly")
        val daily = j.optJSONObject("daily")

        // Start at the first hour after the current time.
        val times = hourly?.optJSONArray("time") ?: JSONArray()
        val now = cur.optString("time")
        // Times share one ISO format, so string order is time order. A current "T14:15" starts at
        // "T15:00". Asking for two days leaves later hours to show late in the day. If no hour is
        // later, it starts at index 0.
        val first = (0 until times.length()).firstOrNull { times.optString(it) > now } ?: 0
        val next = JSONArray()
        // Fewer than six hours when the array ends sooner.
        for (i in first until minOf(first + 6, times.length())) {
            next.put(JSONObject().apply {
                // "…T15:00" becomes "15:00", then "15".
                put("time", times.optString(i).takeLast(5).take(2))
                put("temp", hourly?.optJSONArray("temperature_2m")?.optDouble(i))
                put("code", hourly?.optJSONArray("weather_code")?.optInt(i))
                // A missing is_day reads as 0, so it counts as night.
                put("day", hourly?.optJSONArray("is_day")?.optInt(i) == 1)
            })
        }

        return JSONObject().apply {
            put("temp", cur.optDouble("temperature_2m"))
            put("feels", cur.optDouble("apparent_temperature"))
            put("code", cur.optInt("weather_code"))
            put("day", cur.optInt("is_day") == 1)
            // optString returns "" rather than null for a missing key, so "°C" applies only when
            // current_units itself is absent.
            put("unit", j.optJSONObject("current_units")?.optString("temperature_2m") ?: "°C")
            // Index 0 is today in the location's own time zone, from timezone=auto.
            put("hi", daily?.optJSONArray("temperature_2m_max")?.optDouble(0))
            put("lo", daily?.optJSONArray("temperature_2m_min")?.optDouble(0))
            put("hours", next)
        }
    }

    /** The last ten listens of a ListenBrainz user. */
    private fun listens(context: Context, user: String): JSONArray? {
        // The user name is URL-encoded so its characters can't change the path.
        val url = "${Prefs(context).listensUrl}/1/user/${URLEncoder.encode(user, "UTF-8")}/listens?count=10"
        val payload = HomeApi.public(url)?.optJSONObject("payload") ?: return null
        val src = payload.optJSONArray("listens") ?: return null
        val out = JSONArray()
        for (i in 0 until src.length()) {
            // Malformed listens are skipped rather than failing the list.
            val l = src.optJSONObject(i) ?: continue
            val m = l.optJSONObject("track_metadata") ?: continue
            // Covers are linked from the Cover Art Archive by the release
            // MusicBrainz matched.
            val release = m.optJSONObject("mbid_mapping")?.optString("caa_release_mbid")
                ?.takeIf { it.isNotBlank() }
            out.put(JSONObject().apply {
                put("track_name", m.optString("track_name"))
                put("artist_name", m.optString("artist_name"))
                put("listened_at", l.optLong("listened_at"))
                // A null cover leaves cover_art out of the track.
                put("cover_art", release?.let { "https://coverartarchive.org/release/$it/front-250" })
            })
        }
        return out
    }

    /** Every image a widget will draw, with the longest edge it needs. */
    fun images(s: Source, d: JSONObject): List<Pair<String, Int>> {
        val out = mutableListOf<Pair<String, Int>>()
        fun add(url: String?, px: Int = 256) {
            // Blank values, including optString's "" for missing keys, and non-HTTP schemes are
            // dropped.
            if (!url.isNullOrBlank() && (url.startsWith("https://") || url.startsWith("http://"))) out += url to px
        }
        fun each(a: JSONArray?, f: (JSONObject) -> Unit) {
            if (a == null) return
            // At most 12 entries of any list are considered.
            for (i in 0 until minOf(a.length(), 12)) a.optJSONObject(i)?.let(f)
        }
        when (s.view) {
            "nowplaying" -> Live.track(d)?.art?.let { add(it, ART_PX) }
            "discord" -> {
                add(d.optJSONObject("profile")?.optString("avatar_url"))
                Live.activities(d).take(3).forEach { add(it.image) }
                Live.customStatus(d)?.emojiUrl?.let { add(it, 96) }
            }
            "steam" -> {
                add(d.optString("avatar"))
                add(d.optJSONObject("in_game")?.optString("logo"))
            }
            "recent" -> each(d.optJSONArray("tracks")) { add(it.optString("cover_art")) }
            "anilist" -> each(d.optJSONArray("entries")) { add(it.optString("cover")) }
            "duolingo" -> add(d.optString("avatar"))
            "letterboxd" -> each(d.optJSONArray("films")) { add(it.optString("poster")) }
            "feeling" -> d.optJSONObject("mood")?.optString("face")?.takeIf { it.isNotBlank() }
                ?.let { add("https://images.imood.com/faces/$it.gif", 96) }
            "friends", "friendsonline" -> each(d.optJSONArray("friends")) { add(it.optString("avatar_url"), 128) }
            "sports" -> d.optJSONObject("sports")?.let { g ->
                val games = listOfNotNull(
                    g.optJSONObject("live"), g.optJSONObject("last"),
                ) + (0 until minOf(g.optJSONArray("next")?.length() ?: 0, 3)).mapNotNull { g.optJSONArray("next")?.optJSONObject(it) }
                for (gm in games) {
                    add(gm.optJSONObject("home")?.optString("logo"), 128)
                    add(gm.optJSONObject("away")?.optString("logo"), 128)
                }
            }
            "image" -> d.optJSONObject("config")?.optString("url")?.let { add(it, 720) }
            // At most 16 images from a custom design.
            "custom" -> d.optJSONObject("design")?.optJSONObject("root")?.let { design ->
                for ((url, px) in Kit.images(Kit.Block(design), Kit.ctxOf(d)).take(16)) add(url, px)
            }
        }
        // Each URL once, with the size it was first asked for.
        return out.distinctBy { it.first }
    }

    /** Longest edge for now-playing art. */
    private const val ART_PX = 384
}
