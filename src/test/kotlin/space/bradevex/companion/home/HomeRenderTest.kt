/*
 * Composes each view that HomeRender dispatches through HomeContent in Glance unit tests, using
 * JSON data in the shape the stored entries have. The show helper builds a model from a Source and
 * the data stamped with now, sets the widget size, and checks each expected text by exact match.
 * When a tap URL is given, it also checks for a click action that starts ACTION_VIEW on that URL.
 * The small, medium and large sizes pick different layouts of the same view, so many tests show
 * one dataset at two sizes.
 */
package space.bradevex.companion.home

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.appwidget.testing.unit.hasStartActivityClickAction
import androidx.glance.appwidget.testing.unit.runGlanceAppWidgetUnitTest
import androidx.glance.testing.unit.hasText
import androidx.glance.testing.unit.hasTextEqualTo
import androidx.test.core.app.ApplicationProvider
import java.time.LocalDate
import java.time.LocalDateTime
import kotlin.time.Duration.Companion.seconds
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each view HomeRender.Render dispatches, composed through HomeContent with data shaped as
 * HomeRefresh stores it (station widget data, the user record's live fields, the forecast).
 */
@RunWith(RobolectricTestRunner::class)
class HomeRenderTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Captured once per test instance; data with times relative to now, such as a track 30 s in or
     * a listen 10 minutes ago, renders the same throughout a test.
     */
    private val now = System.currentTimeMillis()

    /**
     * Builds a widget-kind source with the fixed id "w1"; the one-argument Source form is used
     * where the view is picked by view name.
     */
    private fun src(type: String, title: String = "") = Source(Source.KIND_WIDGET, "w1", type, title)
    private fun model(s: Source, data: String) =
        HomeModel(1, Kind.ANY, s, Style(), Entry(JSONObject(data), now, null), signedIn = true)

    /** Composes the widget at [size] and checks each text is on it. */
    private fun show(s: Source, data: String, size: DpSize, vararg texts: String, tap: String? = null) =
        runGlanceAppWidgetUnitTest(30.seconds) {
            setContext(ctx)
            setAppWidgetSize(size)
            provideComposable { HomeContent(model(s, data)) }
            // hasTextEqualTo matches the whole text of a node, so expected strings include any
            // leading space or separator as rendered, such as " / 03:00".
            for (t in texts) onNode(hasTextEqualTo(t)).assertExists()
            // The click action is matched by an equal Intent, that is, ACTION_VIEW with the same
            // parsed URI.
            if (tap != null) onNode(hasStartActivityClickAction(Intent(Intent.ACTION_VIEW, Uri.parse(tap)))).assertExists()
        }

    private val small = DpSize(110.dp, 110.dp)
    private val medium = DpSize(250.dp, 110.dp)
    private val large = DpSize(300.dp, 260.dp)

    // ── title and tap target ──
    @Test fun titleAndLink() {
        // The title is shown in upper case, the username gets an "@" prefix, and the tap target is
        // the user's GitHub page.
        show(src("github", "My code"), """{"username":"octo","total":1234,"days":[]}""", large,
            "MY CODE", "@octo", tap = "https://github.com/octo")
        // A site of "lichess" in config makes the link a lichess profile; the chess test further
        // down, with no site set, links to chess.com.
        show(src("chess"), """{"ratings":[{"mode":"blitz","rating":1500}],"config":{"username":"mag","site":"lichess"}}""",
            large, "CHESS", tap = "https://lichess.org/@/mag")
    }

    // ── now playing, Discord ──
    private val track = """{"media":{"title":"Song A","artist":"Artist B","started_at":${now - 30_000},"duration_ms":180000,"source":"spotify"}}"""

    @Test fun nowPlaying() {
        // Small shows only title and artist; medium adds the source header and the duration,
        // 180000 ms formatted as " / 03:00"; empty data shows "Nothing playing".
        show(Source("nowplaying"), track, small, "Song A", "Artist B")
        show(Source("nowplaying"), track, medium, "LISTENING ON SPOTIFY", "Song A", " / 03:00")
        show(Source("nowplaying"), track, large, "LISTENING ON SPOTIFY", "Artist B")
        show(Source("nowplaying"), "{}", medium, "Nothing playing")
    }

    /**
     * An activity of type 0 becomes "Playing <name>", and one of type 4 is a custom status shown
     * as its emoji followed by its state.
     */
    private val presence = """{"profile":{"display_name":"Ada"},"presence":{"discord_status":"online","activities":[
        {"type":0,"name":"Chess Game","details":"Ranked","state":"Winning","timestamps":{"start":${now - 60_000}}},
        {"type":4,"state":"coding","emoji":{"name":"🔥"}}]}}"""

    @Test fun discordProfileActivities() {
        show(Source("discord"), presence, small, "Ada", "Playing Chess Game")
        // Details and state of an activity are joined with " · ".
        show(Source("discord"), presence, large, "Ada", "Online", "🔥 coding", "Chess Game", "Ranked · Winning")
        show(src("profile"), presence, medium, "Ada", "🔥 coding")
        show(src("activities"), presence, medium, "Chess Game")
    }

    // ── weather, countdown ──
    private val forecast = """{"location":{"label":"Lisbon"},"forecast":{"temp":21.4,"feels":20.6,"code":0,"day":true,
        "unit":"°F","hi":24,"lo":15,"hours":[{"time":"15","temp":22.2,"code":1,"day":true}]}}"""

    @Test fun weather() {
        // Temperatures round to whole degrees with the unit, 21.4 to "21°F"; weather code 0 reads
        // "clear".
        show(src("weather"), forecast, small, "Lisbon", "21°F", "clear")
        // Feels 20.6 rounds to 21; the hourly entry's 22.2 shows as "22°" without the unit letter.
        show(src("weather"), forecast, large, "WEATHER", "Lisbon", "clear · feels 21°F", "H 24°F", "L 15°F", "15", "22°")
    }

    @Test fun countdown() {
        // The target is a date three days ahead, with no time part.
        val at = LocalDate.now().plusDays(3).toString()
        val d = """{"config":{"at":"$at","title":"Launch","emoji":"🚀"}}"""
        show(src("countdown"), d, small, "Launch", "days")
        show(src("countdown"), d, large, "COUNTDOWN", "🚀", "Launch", "days")
        // Under an hour counts minutes; one minute is singular.
        val soon = """{"config":{"at":"${LocalDateTime.now().plusSeconds(90).withNano(0)}"}}"""
        // Ninety seconds ahead, cut to whole seconds, shows "1" with the singular "minute".
        show(src("countdown"), soon, small, "1", "minute")
    }

    // ── time, note, variable, button (the world clock: HomeWidgetsTest) ──
    @Test fun time() = runGlanceAppWidgetUnitTest(30.seconds) {
        // The face is three live TextClocks (RemoteViews); the header is not shown.
        setContext(ctx); setAppWidgetSize(large)
        provideComposable { HomeContent(model(src("time"), """{"config":{"hour12":true}}""")) }
        // The time view draws no header and no error text; its clock faces are not Glance text
        // nodes, so only absences are checked.
        onNode(hasText("DAY AND TIME")).assertDoesNotExist()
        onNode(hasText("Couldn't load this")).assertDoesNotExist()
    }

    @Test fun note() {
        show(src("note"), """{"config":{"text":"Buy milk","title":"Todo"}}""", large, "Todo", "Buy milk")
        // Empty config falls back to the default title "NOTE" and an empty-note message.
        show(src("note"), """{"config":{}}""", large, "NOTE", "This note is empty.")
    }

    /**
     * The label, upper-cased, becomes the title, and the value 21 is joined with the suffix " °C".
     */
    @Test fun variable() =
        show(src("variable"), """{"config":{"name":"t","label":"Room","suffix":" °C"},"value":21}""", large, "ROOM", "21 °C")

    @Test fun button() =
        show(src("button"), """{"config":{"automation":"a1","label":"Lights"},"button":{"label":"Toggle"}}""", large, "LIGHTS", "Lights")

    // ── image, prices, wallet ──
    @Test fun image() {
        // The picture URL also serves as the tap target; the caption and a picture emoji are
        // shown.
        show(src("image"), """{"config":{"url":"https://example.org/p.png","caption":"Sunset"}}""",
            large, "Sunset", "🖼️", tap = "https://example.org/p.png")
        show(src("image"), "{}", large, "Add a picture link to this widget in Bradevex.")
    }

    private val prices = """{"config":{"fiat":"usd"},"prices":{"bitcoin":{"price":50000,"change24h":2.34},"usd-coin":{"price":1,"change24h":-0.1}}}"""

    @Test fun prices() {
        // change24h 2.34 shows with a sign and one decimal as "+2.3%".
        show(src("prices"), prices, small, "Bitcoin", "+2.3%")
        // The coin id "usd-coin" is shown as "Usd Coin", and -0.1 as "-0.1%".
        show(src("prices"), prices, large, "CRYPTO PRICES", "Bitcoin", "Usd Coin", "-0.1%")
        // A coin whose entry is not an object shows the empty state instead of crashing.
        show(src("prices"), """{"prices":{"bitcoin":"n/a"}}""", small, "Couldn't load prices right now.")
    }

    /**
     * Value is 2 ETH × 3000 + 100 USDT × 1 = 6100, shown as "$6,100.00".
     */
    @Test fun wallet() = show(src("wallet"),
        """{"config":{"chain":"eth","fiat":"usd"},"balances":{"native":2,"usdt":100},"prices":{"ethereum":{"price":3000},"tether":{"price":1}}}""",
        large, "CRYPTO WALLET", "Ethereum", "$6,100.00", "2 ETH", "100 USDT")

    // ── github, monkeytype, duolingo ──
    @Test fun github() {
        val d = """{"username":"octo","total":1234,"days":[{"d":"2026-12-01","l":2},{"d":"2026-12-02","l":4}]}"""
        // A total of 1234 is shown with grouping as "1,234".
        show(src("github"), d, small, "1,234", "this year")
        show(src("github"), d, large, "GITHUB", "1,234", "contributions in the last year")
    }

    private val bests = """{"config":{"username":"typer"},"bests":[{"label":"15s","wpm":110,"acc":97},{"label":"60s","wpm":95,"acc":96}],
        "stats":{"tests":100,"hours":12,"streak":3}}"""

    @Test fun monkeytype() {
        // The small view shows the 60s entry, 95 wpm at 96% accuracy, and the large view also
        // shows the 15s entry's 110 and 97%.
        show(src("monkeytype"), bests, small, "60s best", "95", "96% acc")
        show(src("monkeytype"), bests, large, "typer", "110", "97%", "100 tests · 12 h typing · 3 day streak")
    }

    private val owl = """{"username":"owl","streak":12,"total_xp":12345,"courses":[{"title":"Spanish","xp":5000}]}"""

    @Test fun duolingo() {
        show(src("duolingo"), owl, small, "12", "day streak")
        // total_xp 12345 is grouped as "12,345 XP", and the streak shows with a flame.
        show(src("duolingo"), owl, large, "owl", "🔥 12", "12,345 XP", "Spanish")
    }

    // ── chess, steam, anilist ──
    private val ratings = """{"config":{"username":"mag"},"ratings":[{"mode":"blitz","rating":1500},{"mode":"rapid","rating":1600},
        {"mode":"bullet","rating":1400},{"mode":"daily","rating":1700}]}"""

    @Test fun chess() {
        // The small view shows daily, 1700, capitalised with ☀️; the large view lists the modes in
        // lower case, and with no site the link goes to chess.com.
        show(src("chess"), ratings, small, "☀️ Daily", "1700", "mag")
        show(src("chess"), ratings, large, "🔥 blitz", "1500", "☀️ daily", "1700", tap = "https://www.chess.com/member/mag")
    }

    @Test fun steam() {
        // The tap target is the url field of the data.
        show(src("steam"), """{"name":"Gabe","state":"online","in_game":{"name":"Portal"},"url":"https://steamcommunity.com/id/g"}""",
            large, "STEAM", "Gabe", "Playing Portal", tap = "https://steamcommunity.com/id/g")
        // A JSON null url is no link (not the page "null").
        assert(HomeRender.link(src("steam"), JSONObject("""{"url":null}""")) == null)
    }

    /**
     * Progress with a known episode count reads "Episode 6 of 12"; without one, just "Episode 1".
     */
    @Test fun anilist() = show(src("anilist"),
        """{"entries":[{"title":"Frieren","progress":6,"episodes":12},{"title":"Dune","progress":1}]}""",
        large, "ANILIST", "Frieren", "Episode 6 of 12", "Episode 1")

    // ── letterboxd, feeling, recent, friends ──
    private val films = """{"username":"cine","films":[{"title":"Alien","year":"1979","rating":4.5},{"title":"Heat","rating":3}]}"""

    @Test fun letterboxd() {
        // A rating of 4.5 becomes four stars and a half, 3 becomes three stars; the year is joined
        // with " · ".
        show(src("letterboxd"), films, small, "Alien", "1979 · ★★★★½")
        show(src("letterboxd"), films, large, "cine", "★★★★½", "★★★")
    }

    /**
     * The personal note is shown in curly quotes after the base mood.
     */
    @Test fun feeling() = show(src("feeling"),
        """{"mood":{"base":"happy","personal":"sunny day","set_ago":"2h ago"}}""", large, "MOOD", "2h ago", "Feeling", "happy", "“sunny day”")

    /**
     * listened_at is in seconds, here 600 s before now, so it shows "10m ago".
     */
    @Test fun recent() = show(src("recent"),
        """{"tracks":[{"track_name":"Song X","artist_name":"Band Y","listened_at":${now / 1000 - 600}}]}""",
        large, "RECENTLY PLAYED", "Song X", "Band Y", "10m ago")

    private val friends = """{"friends":[{"name":"Ann","status":"online","media":{"title":"Tune"}},{"name":"Bob","status":"offline"}]}"""

    @Test fun friends() {
        // Large lists each friend: the online one with their media as "♪ Tune", the offline one as
        // "Offline".
        show(src("friends"), friends, large, "1 online", "Ann", "♪ Tune", "Bob", "Offline")
        show(src("friends"), friends, medium, "1", "of 2 friends online")
        // The count view is chosen by view, so a "friendsonline" source counts even when tall.
        show(Source("friendsonline"), friends, large, "FRIENDS ONLINE", "of 2 friends online")
    }

    // ── phone, calendar ──
    @Test fun phone() {
        val d = """{"phone":{"battery":80,"charging":true,"temperature_c":31.4,"battery_saver":false}}"""
        // When charging, the small view shows " ⚡" as a separate text after "80%".
        show(src("phone"), d, small, "80%", " ⚡")
        // 31.4 °C rounds to "31°C" and is joined after "Charging".
        show(src("phone"), d, large, "PHONE", "80%", "Charging · 31°C")
    }

    @Test fun calendar() {
        // Three events: an all-day one that spans now, one that starts in an hour, and one that
        // ended an hour ago.
        val d = """{"phone":{"calendar":[{"title":"Holiday","all_day":true,"start_ms":${now - 1000},"end_ms":${now + 86_400_000}},
            {"title":"Standup","all_day":false,"start_ms":${now + 3_600_000},"end_ms":${now + 5_400_000}},
            {"title":"Gone","start_ms":${now - 7_200_000},"end_ms":${now - 3_600_000}}]}}"""
        show(src("calendar"), d, large, "CALENDAR", "Holiday", "All day", "Standup")
        runGlanceAppWidgetUnitTest(30.seconds) {
            setContext(ctx); setAppWidgetSize(large)
            provideComposable { HomeContent(model(src("calendar"), d)) }
            // The event that has already ended is not shown.
            onNode(hasText("Gone")).assertDoesNotExist()
        }
    }

    // ── sports, generic ──
    private val match = """{"sports":{"team":{"name":"Benfica"},"source":"FotMob","live":{"home":{"name":"Benfica","score":"2"},
        "away":{"name":"Porto","score":"1"},"status":"live","clock":{"running":false,"text":"67'"},"league":"Liga",
        "events":[{"type":"goal","side":"home","player":"Rafa Silva","minute":"12'"}]}}}"""

    @Test fun sports() {
        // Scores are joined with an en dash, "2–1", next to the clock text.
        show(src("sports"), match, small, "2–1", "67'")
        // The header is the team name upper-cased; events show the player's last name and minute,
        // "Silva 12'".
        show(src("sports"), match, large, "BENFICA", "● Live · FotMob", "2–1", "Benfica", "Porto", "Silva 12'", "Liga")
    }

    /**
     * An unknown type falls back to the generic view: the header "BRADEVEX" and each key
     * capitalised as a label above its value.
     */
    @Test fun generic() = show(src("unknown"), """{"plan":"pro","count":3,"site":"https://x"}""", small, "BRADEVEX", "Plan", "pro", "Count", "3")
}
