/*
 * Robolectric tests that drive the home-screen widgets against the Station rule. place binds an
 * app-widget id to a kind's receiver and sends the update broadcast, and configured also saves a
 * HomeConfig under that id. applied and shown compose the Glance widget at a given size and read
 * back the views and texts the host would draw. Station admin calls set up dashboard widgets, user
 * state, forecasts and listens. HomeRefresh, RefreshAction, HomeWorker, HomeConfigActivity and
 * HomeRefresh.onState then fetch and redraw, and each test asserts on what is drawn; redraws that
 * finish later are awaited in waitFor by turning the main looper.
 */
package space.bradevex.companion.home

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextClock
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.ExperimentalGlanceApi
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.compose
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import space.bradevex.companion.Prefs
import space.bradevex.companion.Station

@RunWith(RobolectricTestRunner::class)
class HomeWidgetsTest {
    @get:Rule val station = Station()
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Before fun standIns() {
        // Both URLs sit under the station's url, so the forecast and listens posted through admin
        // in periodicWorkerFetchesWeatherAndListens are what the worker reads.
        Prefs(ctx).weatherUrl = station.url + "/openmeteo"
        Prefs(ctx).listensUrl = station.url + "/listenbrainz"
    }

    /**
     * JUnit makes a new instance for each test, so ids restart at 100 in every test and rise by
     * one with each place call.
     */
    private var nextId = 100

    /** Places a widget of [kind] as the launcher does: binds an id to its receiver and sends the update. */
    private fun place(kind: Kind): Int {
        // The same ComponentName is used both to register the provider and to target the update
        // broadcast.
        val cn = HomeWidgets.receiverOf(kind)
        val awm = AppWidgetManager.getInstance(ctx)
        // A provider is registered only once per receiver, so placing a second widget of the same
        // kind does not add it again.
        if (awm.installedProviders.none { it.provider == cn }) {
            shadowOf(awm).addInstalledProvider(AppWidgetProviderInfo().apply { provider = cn })
        }
        val id = nextId++
        shadowOf(awm).bindAppWidgetId(id, cn)
        // The broadcast is addressed to the receiver component and carries only the new id, so
        // other widgets placed earlier get no update.
        ctx.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(cn)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        // Idling the main looper delivers the broadcast and runs the update before the id is
        // returned, so callers can read the widget straight away.
        shadowOf(Looper.getMainLooper()).idle()
        return id
    }

    /** Every text the widget shows now, as the host draws it. */
    private fun shown(kind: Kind, id: Int, size: DpSize = DpSize(260.dp, 200.dp)): String = texts(applied(kind, id, size)).joinToString("\n")

    /** The widget's view as the host applies it at [size]. */
    @OptIn(ExperimentalGlanceApi::class)
    private fun applied(kind: Kind, id: Int, size: DpSize): View = runBlocking {
        // This resolves the Glance id for the app-widget id that place bound.
        val glanceId = GlanceAppWidgetManager(ctx).getGlanceIdBy(id)
        // The widget is composed for that id at the given size and applied into a throwaway
        // FrameLayout parent, which gives the inflated view tree.
        HomeWidgets.widget(kind).compose(ctx, glanceId, size = size).apply(ctx, FrameLayout(ctx))
    }

    /**
     * TextClock is a TextView too, so the clocks' current text is included along with the labels.
     */
    private fun texts(v: View): List<String> = views(v).filterIsInstance<TextView>().map { it.text.toString() }

    /** [v] and every view below it, parents first. */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** A widget the station's dashboard adds, as a source. */
    private fun widget(type: String, data: JSONObject, title: String = "Panel"): Source {
        // The returned Source keeps the type and title that were sent, with the id the station
        // assigned.
        val body = JSONObject().put("type", type).put("title", title).put("data", data)
        // The admin reply is JSON, and its id field is what a Source and the later
        // /admin/widgets/{id} calls use.
        val id = JSONObject(station.admin("POST", "/admin/widgets", body.toString())).getString("id")
        return Source("widget", id, type, title)
    }

    /**
     * The design draws only the data field t. For example, kit("before") gives
     * {"data":{"t":"before"},"design":{"root":{"type":"text","text":"{{t}}"}}}, so "before" is the
     * text that should be drawn.
     */
    private fun kit(text: String) = JSONObject().put("data", JSONObject().put("t", text))
        .put("design", JSONObject().put("root", JSONObject().put("type", "text").put("text", "{{t}}")))

    /** WorkManager for the tests that queue work; without it a redraw's Glance session fails at once. */
    private fun workManager() =
        WorkManagerTestInitHelper.initializeTestWorkManager(ctx, Configuration.Builder().setExecutor(SynchronousExecutor()).build())

    /**
     * The config is stored under the id that place returned, with a default Style.
     */
    private fun configured(kind: Kind, s: Source): Int = place(kind).also { HomeStore.save(ctx, it, HomeConfig(s, Style())) }

    /**
     * This polls check for at most 15 seconds. It runs check before each pass, so a condition that
     * already holds returns without idling.
     */
    private fun waitFor(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!check()) {
            // Once the deadline has passed, the assertion fails with the message "timed out: "
            // followed by what.
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            // Each pass lets posted main-thread work, such as a redraw, run before check is tried
            // again.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    /**
     * Every kind is placed before sign-in, so each one should first show the sign-in prompt.
     */
    @Test fun placedWidgetsAskToSignInThenToPickThenShowTheirData() {
        val ids = Kind.entries.associateWith { place(it) }
        ids.forEach { (k, id) -> assertTrue(k.name, "Sign in to Bradevex" in shown(k, id)) }
        station.signIn(ctx)
        // Only ANY and CUSTOM ask to pick a source once signed in. NOWPLAYING and DISCORD draw
        // from the user state posted next and get no HomeConfig.
        assertTrue("Pick a widget" in shown(Kind.ANY, ids.getValue(Kind.ANY)))
        assertTrue("Pick a widget" in shown(Kind.CUSTOM, ids.getValue(Kind.CUSTOM)))
        station.admin("POST", "/admin/user", """{"media":{"title":"Blue Song","artist":"Ana"},
            "presence":{"discord_status":"online"},"profile":{"display_name":"Ada L"}}""")
        HomeStore.save(ctx, ids.getValue(Kind.ANY), HomeConfig(widget("note", JSONObject("""{"config":{"text":"Buy milk"}}""")), Style()))
        HomeStore.save(ctx, ids.getValue(Kind.CUSTOM), HomeConfig(widget("custom", kit("Kit says hi")), Style()))
        // One HomeRefresh.run is enough to fetch and redraw all four widgets.
        runBlocking { HomeRefresh.run(ctx) }
        assertTrue("Buy milk" in shown(Kind.ANY, ids.getValue(Kind.ANY)))
        assertTrue("Kit says hi" in shown(Kind.CUSTOM, ids.getValue(Kind.CUSTOM)))
        assertTrue("Blue Song" in shown(Kind.NOWPLAYING, ids.getValue(Kind.NOWPLAYING)))
        assertTrue("Ada L" in shown(Kind.DISCORD, ids.getValue(Kind.DISCORD)))
    }

    @Test fun configurationListsPreviewsInThreeSizesAndSaves() {
        // This must come before the activity launches, because saving redraws the widget.
        workManager()
        val id = place(Kind.ANY)
        station.signIn(ctx)
        val panel = widget("custom", kit("Kit says hi"), "Garden")
        val intent = Intent(ctx, HomeConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val scenario = ActivityScenario.launchActivityForResult<HomeConfigActivity>(intent)
        // The list comes from the station, so the test waits until the new widget's title "Garden"
        // appears.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Garden").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Now playing").assertExists()
        compose.onNodeWithText("Garden").performScrollTo().performClick()
        // The preview is the widget's RemoteViews in the activity: small hides the header.
        fun preview(): String { var s = ""; scenario.onActivity { s = texts(it.window.decorView).joinToString("\n") }; return s }
        // Each pair is a size chip and whether the header, which shows the title upper-cased as
        // "GARDEN", should be in the preview. Small expects it absent, while Wide and Big expect
        // it present.
        for ((chip, header) in listOf("Small" to false, "Wide" to true, "Big" to true)) {
            compose.onNodeWithText(chip).performClick()
            // On a timeout, the current preview text is printed before the failure is rethrown, so
            // the log shows what was drawn.
            runCatching { compose.waitUntil(15_000) { "Kit says hi" in preview() && ("GARDEN" in preview()) == header } }
                .onFailure { println("PREVIEW $chip: " + preview()); throw it }
        }
        compose.onNodeWithText("Solid").performScrollTo().performClick()
        compose.onNodeWithText("Light").performScrollTo().performClick()
        compose.onNodeWithText("Add widget").performScrollTo().performClick()
        // Tapping "Add widget" finishes the activity with RESULT_OK.
        assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        val saved = HomeStore.config(ctx, id)!!
        assertEquals(panel.key, saved.source?.key)
        // Look and Theme follow the Solid and Light taps, while the number in the middle is set by
        // no tap in this test.
        assertEquals(Style(Look.SOLID, 45, Theme.LIGHT), saved.style)
        assertTrue("Kit says hi" in shown(Kind.ANY, id))
        // A final idle runs any main-thread work still posted after the save.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun worldClockDrawsItsPlacesAndLiveClocksAtEverySize() {
        station.signIn(ctx)
        val zones = listOf("Europe/Lisbon", "Asia/Tokyo", "America/New_York", "Australia/Sydney")
        // The same sizes are checked with two and with four places, so "big" must stack every
        // place, not a fixed count.
        for (n in listOf(2, 4)) {
            val config = JSONObject().put("zones", JSONArray(zones.take(n).map { JSONObject().put("zone", it) }))
            val s = widget("clock", JSONObject().put("config", config))
            val id = configured(Kind.ANY, s)
            // The source is fetched directly for this one widget instead of through
            // HomeRefresh.run.
            HomeRefresh.fetch(ctx, s)
            // Small: the first place; wide: two side by side; big: every place stacked.
            for ((size, places) in listOf(DpSize(110.dp, 110.dp) to 1, DpSize(250.dp, 110.dp) to 2, DpSize(300.dp, 260.dp) to n)) {
                val v = applied(Kind.ANY, id, size)
                // The set of TextClock time zones must equal exactly the first `places` zones, so
                // an extra clock fails the test as well as a missing one.
                val clocks = views(v).filterIsInstance<TextClock>().map { it.timeZone }.toSet()
                assertEquals("$n at $size", zones.take(places).toSet(), clocks)
                val labels = texts(v)
                // A label is the zone's part after '/', with underscores turned to spaces, so
                // "America/New_York" must appear as "New York". The label must match a whole
                // TextView text.
                zones.take(places).forEach { assertTrue("$it at $size", it.substringAfter('/').replace('_', ' ') in labels) }
            }
        }
    }

    @Test fun refreshTapFetchesAndRedraws() {
        station.signIn(ctx)
        val s = widget("custom", kit("before"))
        val id = configured(Kind.CUSTOM, s)
        // The first run draws "before", so the later "after" can only come from the tap's refresh.
        runBlocking { HomeRefresh.run(ctx) }
        station.admin("PUT", "/admin/widgets/${s.id}/data", kit("after").toString())
        val glanceId = GlanceAppWidgetManager(ctx).getGlanceIdBy(id)
        // WorkManager is set up only now, after the first run, because the tap that follows queues
        // work.
        workManager()
        runBlocking { RefreshAction().onAction(ctx, glanceId, actionParametersOf()) }
        // The tap queues a one-shot refresh; it runs once the network is there.
        val work = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("home-widgets-now").get().single()
        // The work stays queued until the test driver marks its constraints as met.
        WorkManagerTestInitHelper.getTestDriver(ctx)!!.setAllConstraintsMet(work.id)
        waitFor("refreshed") { "after" in shown(Kind.CUSTOM, id) }
    }

    @Test fun periodicWorkerFetchesWeatherAndListens() {
        station.signIn(ctx)
        station.admin("POST", "/admin/forecast", """{"current":{"time":"2026-01-01T10:00","temperature_2m":21.4,
            "apparent_temperature":20,"is_day":1,"weather_code":1},"current_units":{"temperature_2m":"°C"},
            "hourly":{"time":["2026-01-01T11:00"],"temperature_2m":[22],"weather_code":[1],"is_day":[1]},
            "daily":{"temperature_2m_max":[24],"temperature_2m_min":[12]}}""")
        station.admin("POST", "/admin/listens/ana", """[{"listened_at":1700000000,
            "track_metadata":{"track_name":"Night Drive","artist_name":"Ana"}}]""")
        val weather = widget("weather", JSONObject("""{"location":{"name":"Oslo","latitude":59.9,"longitude":10.7}}"""))
        val recent = widget("recent", JSONObject("""{"listenbrainz_user":"ana"}"""))
        val w = configured(Kind.ANY, weather)
        val r = configured(Kind.ANY, recent)
        // The worker is built and run directly, so no scheduling or constraints are involved.
        runBlocking { TestListenableWorkerBuilder<HomeWorker>(ctx).build().doWork() }
        // The stored forecast's temp is the 21.4 from current.temperature_2m in the posted
        // forecast.
        assertEquals(21.4, HomeStore.entry(ctx, weather.key)!!.data!!.getJSONObject("forecast").getDouble("temp"), 0.01)
        // Only "21" is checked, so any way of rounding or formatting 21.4 that starts with 21
        // passes. On failure, the message is the drawn text.
        assertTrue(shown(Kind.ANY, w), "21" in shown(Kind.ANY, w))
        assertTrue("Night Drive" in shown(Kind.ANY, r))
    }

    @Test fun stateEventFromTheStationRefreshesTheWidget() {
        val me = station.signIn(ctx)
        val s = widget("custom", kit("old"))
        val id = configured(Kind.CUSTOM, s)
        runBlocking { HomeRefresh.run(ctx) }
        station.admin("PUT", "/admin/widgets/${s.id}/data", kit("new").toString())
        // These are the events the station queued for this signed-in device.
        val events = station.get("/admin/events?device=" + me.getString("id")).getJSONArray("events")
        // The last event is taken as the one the data PUT above produced, and its "what" array is
        // read as a list of strings.
        val what = events.getJSONObject(events.length() - 1).getJSONArray("what")
        HomeRefresh.onState(ctx, (0 until what.length()).map { what.getString(it) })
        // onState redraws later, so the test waits for "new" instead of asserting at once.
        waitFor("state refresh") { "new" in shown(Kind.CUSTOM, id) }
    }

    @Test fun widgetDeletedOnTheStationShowsRemoved() {
        station.signIn(ctx)
        val s = widget("custom", kit("here"))
        val id = configured(Kind.CUSTOM, s)
        runBlocking { HomeRefresh.run(ctx) }
        station.admin("DELETE", "/admin/widgets/${s.id}")
        // The refresh after the delete replaces the cached "here" with the removed notice.
        runBlocking { HomeRefresh.run(ctx) }
        val text = shown(Kind.CUSTOM, id)
        assertTrue(text, "This widget was removed" in text)
        // The old text must be gone entirely, not only covered by the notice.
        assertFalse("here" in text)
    }

    @Test fun signedOutOnTheStationShowsTheSignInPrompt() {
        val me = station.signIn(ctx)
        val id = configured(Kind.CUSTOM, widget("custom", kit("mine")))
        runBlocking { HomeRefresh.run(ctx) }
        // The station drops the device: its access token and its refresh token stop working.
        station.admin("POST", "/admin/devices/${me.getString("id")}/expire")
        // This makes the stored refresh token one the station will not accept.
        Prefs(ctx).refreshToken = "revoked"
        // With both tokens failing, the refresh should fall back to the sign-in prompt instead of
        // keeping the old "mine" text.
        runBlocking { HomeRefresh.run(ctx) }
        assertTrue("Sign in to Bradevex" in shown(Kind.CUSTOM, id))
    }

    @Test fun rowsOfMoreThanTenViewsDrawEveryItem() {
        station.signIn(ctx)
        // Eight friends and seven text children both give rows of more than ten views once the
        // gaps between items are counted.
        val friends = JSONArray((1..8).map { JSONObject().put("name", "F$it").put("status", "online") })
        val faces = widget("friendsonline", JSONObject().put("friends", friends))
        val texts = (1..7).joinToString(",") { "{\"type\":\"text\",\"text\":\"K$it\"}" }
        val row = widget("custom", JSONObject("""{"data":{},"design":{"root":{"type":"stack","dir":"row","children":[$texts]}}}"""))
        val f = configured(Kind.ANY, faces)
        val k = configured(Kind.CUSTOM, row)
        runBlocking { HomeRefresh.run(ctx) }
        // A Glance row holds ten views at most, so a gap that is a view of its own drops the last items.
        val drawn = views(applied(Kind.ANY, f, DpSize(300.dp, 260.dp))).count { it is ImageView && it.layoutParams.width == 28 }
        assertEquals(8, drawn)
        val shown = shown(Kind.CUSTOM, k)
        (1..7).forEach { assertTrue(shown, "K$it" in shown) }
    }
}
