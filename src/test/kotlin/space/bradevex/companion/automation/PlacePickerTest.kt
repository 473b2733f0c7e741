/*
 * Exercises PlacePickerActivity against the station stub and the zone trigger that saved places
 * feed. Before each test, zoneUsable declares the location feature and grants fine and background
 * location. A test then opens the picker, sets a pin by map tap, search result or typed
 * coordinates, names the place, sets a radius, and saves. The saved place is then checked through
 * Places.list and by looking up its geofence PendingIntent. The helpers read the activity's pin
 * state, drive the radius slider through its semantics action, and find the MapView inside the
 * window's views.
 */
package space.bradevex.companion.automation

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import space.bradevex.companion.Prefs
import space.bradevex.companion.Station
import space.bradevex.companion.automation.AutomationRig.Companion.trigger

/** The place picker against the station stub (search) and the zone trigger it feeds. */
@RunWith(RobolectricTestRunner::class)
class PlacePickerTest {
    @get:Rule val station = Station()
    @get:Rule val compose = createEmptyComposeRule()
    private val rig = AutomationRig(station)
    private val ctx = rig.ctx

    /**
     * Runs before every test, so the picker and the zone trigger see location available and both
     * location permissions granted.
     */
    @Before fun zoneUsable() {
        shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION, true)
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    }

    @After fun tearDown() = rig.finish()

    /** Whether the activity has finished (under Robolectric a finished activity may stay RESUMED). */
    private fun <A : android.app.Activity> ActivityScenario<A>.finished(): Boolean {
        var f = true
        if (state != Lifecycle.State.DESTROYED) onActivity { f = it.isFinishing }
        return f
    }

    /**
     * The default intent opens an empty picker; the edit test passes the intent that the
     * automations screen started instead.
     */
    private fun picker(intent: Intent = Intent(ctx, PlacePickerActivity::class.java)) =
        ActivityScenario.launch<PlacePickerActivity>(intent)

    private fun ActivityScenario<PlacePickerActivity>.pin(): Pair<Double, Double>? {
        var p: Pair<Double, Double>? = null
        // The pin is read from the activity's state on the main thread; it is null when no pin has
        // been set.
        onActivity { a -> p = a.pin.value?.let { it.latitude to it.longitude } }
        return p
    }

    /**
     * The radius slider is taken to be the only node with range info, since onNode fails if
     * several match; SetProgress sets the value directly, with no drag.
     */
    private fun radius(m: Float) = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
        .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(m) }

    /** The alert the place's geofence delivers, as registered with the location manager; null when none is. */
    private fun fence(id: String): PendingIntent? = PendingIntent.getBroadcast(
        ctx, "place:$id".hashCode(),
        Intent(ctx, Places.PlaceReceiver::class.java).setAction("space.bradevex.companion.automation.PLACE").putExtra("place", id),
        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE,
    )

    /**
     * Depth-first search of the view tree that returns the first MapView found, or null when there
     * is none.
     */
    private fun View.find(): MapView? = this as? MapView
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find() } }

    @Test fun pickNameRadiusAndSaveListsThePlaceAndWatchesIt() {
        // The rig starts with a zone trigger, so a saved place is expected to register a geofence.
        rig.start(trigger("zone"))
        val scenario = picker()
        // Save stays disabled until a pin and a name are set.
        compose.onNodeWithText("Save").assertIsNotEnabled()
        // A tap on the map drops the pin there.
        scenario.onActivity { a ->
            val map = a.window.decorView.find()!!
            val t = SystemClock.uptimeMillis()
            val (x, y) = map.width / 2f to map.height / 2f
            // A down and an up at the same point, 50 ms apart, make a single tap at the map's
            // centre.
            map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
            map.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
        }
        // Advancing the main looper by a second lets posted and delayed messages from the tap run
        // before the pin is read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Whatever point the map gives for its centre is kept and later compared with the saved
        // place to within 1e-9.
        val (lat, lng) = scenario.pin()!!
        compose.onNodeWithText("Name").performTextInput("Home")
        // Setting 400 on the slider shows "Radius: 400 m" and is saved as the integer 400.
        radius(400f)
        compose.onNodeWithText("Radius: 400 m").assertExists()
        compose.onNodeWithText("Save").performScrollTo().performClick()

        val home = Places.list(ctx).single()
        assertEquals("Home", home.name)
        assertEquals(400, home.radius)
        assertEquals(lat, home.lat, 1e-9)
        assertEquals(lng, home.lng, 1e-9)
        // A registered geofence for the new place shows that the zone trigger now watches it.
        assertNotNull(fence(home.id))
        // Saving closes the picker.
        assertTrue(scenario.finished())
    }

    @Test fun searchFindsAPlaceAndMovesThePin() {
        // Pointing the search URL at the stub's /nominatim path sends the picker's searches to the
        // station.
        Prefs(ctx).searchUrl = station.url + "/nominatim"
        // The stub is given exactly one search result, with its name, latitude and longitude.
        station.admin("POST", "/admin/places", JSONObject().put("places", JSONArray().put(
            JSONObject().put("display_name", "Lighthouse Café, Harbour Road 2, Porto").put("lat", 41.1489).put("lon", -8.6742),
        )).toString())
        val scenario = picker()
        // Found by its placeholder, then held by id: the placeholder goes once text is typed.
        val id = compose.onNode(hasSetTextAction() and hasText("Search for a place")).fetchSemanticsNode().id
        val field = compose.onNode(SemanticsMatcher("search field") { it.id == id })
        field.performTextInput("nowhere at all")
        field.performImeAction()
        // The answer comes later, so the test waits up to 15 s for the "Nothing found" message.
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Nothing found", substring = true).fetchSemanticsNodes().isNotEmpty() }

        field.performTextReplacement("lighthouse porto")
        field.performImeAction()
        compose.waitUntil(15_000) { compose.onAllNodesWithText("Lighthouse Café, Harbour Road 2, Porto").fetchSemanticsNodes().isNotEmpty() }
        // Choosing the result moves the pin to its coordinates, closes the result list and fills
        // the name with the text before the first comma.
        compose.onNodeWithText("Lighthouse Café, Harbour Road 2, Porto").performClick()
        assertEquals(41.1489 to -8.6742, scenario.pin())
        compose.onNodeWithText("Lighthouse Café, Harbour Road 2, Porto").assertDoesNotExist()
        scenario.onActivity { a -> assertEquals("Lighthouse Café", a.name.value) }
    }

    @Test fun typedCoordinatesMoveThePinAndBadOnesAreRefused() {
        val scenario = picker()
        // The Coordinates button reveals the field that the next line finds by its label.
        compose.onNodeWithContentDescription("Coordinates").performClick()
        val field = compose.onNode(hasSetTextAction() and hasText("Coordinates"))
        // A latitude of 95.1 lies outside ±90, so Go stays disabled.
        field.performTextInput("95.1, 10")
        compose.onNodeWithText("Go").assertIsNotEnabled()
        // Coordinates are also taken from a link's q parameter: "52.5200,13.4050" becomes 52.52
        // and 13.405.
        field.performTextReplacement("https://maps.example/?q=52.5200,13.4050")
        compose.onNodeWithText("Go").assertIsEnabled().performClick()
        assertEquals(52.52 to 13.405, scenario.pin())
        // After Go, the coordinates field is closed.
        compose.onNodeWithText("Go").assertDoesNotExist()
    }

    @Test fun editingAPlaceFromTheAutomationsScreenSavesItsChanges() {
        rig.start()
        Places.add(ctx, "Gym", 45.0, 9.0, 150)
        Places.add(ctx, "Work", 45.1, 9.1, 300)
        val screen = ActivityScenario.launch(AutomationsActivity::class.java)
        // Tapping a saved place in the list starts the picker for it; the started intent is
        // captured and the screen closed before that intent is launched.
        compose.onNodeWithText("Gym").performScrollTo().performClick()
        var edit: Intent? = null
        screen.onActivity { edit = shadowOf(it).nextStartedActivity }
        screen.close()
        val scenario = picker(edit!!)
        // The name field is found by the current name it holds, "Gym".
        compose.onNodeWithText("Gym").performTextReplacement("Gym West")
        radius(1000f)
        compose.onNodeWithText("Save").performScrollTo().performClick()

        // The destructuring takes the places in list order, Gym first as it was added first.
        val (gym, work) = Places.list(ctx)
        // Name and radius change while latitude and longitude stay at 45.0 and 9.0; all four are
        // compared as strings.
        assertEquals(listOf("Gym West", "1000", "45.0", "9.0"), listOf(gym.name, "${gym.radius}", "${gym.lat}", "${gym.lng}"))
        assertEquals("Work", work.name)
        assertTrue(scenario.finished())
    }

    @Test fun zoneAlertForASubscribedPlacePostsItsEvent() {
        Places.add(ctx, "Home", 45.0, 9.0, 150)
        val home = Places.list(ctx).single().id
        // The trigger subscribes only to this place's id, read back from the list because
        // Places.add assigns it.
        rig.start(trigger("zone", JSONObject().put("zones", JSONArray().put(home))))
        // The system delivers a crossing through the geofence's PendingIntent.
        fence(home)!!.send(ctx, 0, Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true))
        // Exactly one zone event must be posted, carrying the place id, its name and inside=true.
        val zone = rig.events("zone").single().getJSONObject("data")
        assertEquals(listOf(home, "Home", true), listOf(zone.getString("zone"), zone.getString("name"), zone.getBoolean("inside")))
        // The stored place also records that the phone is now inside it.
        assertEquals(true, Places.list(ctx).single().inside)
    }
}
