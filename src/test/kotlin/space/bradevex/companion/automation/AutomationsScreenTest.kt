/*
 * Drives the automations screen and the question dialog under Robolectric, using a Station rule as
 * the server stub and an AutomationRig built on it for the context, idling and teardown. Each test
 * sets preferences or rig state first, then launches AutomationsActivity, or AskActivity through
 * the card the rig's action posts. It then acts on Compose nodes and checks Prefs, the services
 * started or stopped, the capabilities the station received, or the result posted for the action.
 * The helpers switchOf, finished and until cover what the Compose test API and Robolectric do not
 * give directly.
 */
package space.bradevex.companion.automation

import android.app.NotificationManager
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import space.bradevex.companion.Prefs
import space.bradevex.companion.Station
import space.bradevex.companion.TelemetryService

/** The automations screen and the question dialog, against the station stub. */
@RunWith(RobolectricTestRunner::class)
class AutomationsScreenTest {
    @get:Rule val station = Station()
    /**
     * An empty rule launches no activity itself; each test starts its own through
     * ActivityScenario, and the rule reaches whatever composition is showing.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val rig = AutomationRig(station)
    private val ctx = rig.ctx
    private val prefs = Prefs(ctx)

    /**
     * JUnit runs this after every test, including failed ones, so the rig is finished each time.
     */
    @After fun tearDown() = rig.finish()

    private fun open() = ActivityScenario.launch(AutomationsActivity::class.java)

    /** The switch of the row titled [title]: the first one after that title among the card's nodes. */
    private fun switchOf(title: String): SemanticsNodeInteraction {
        // fetchSemanticsNode throws unless exactly one node has this text, so row titles must be
        // unique on the screen.
        val row = compose.onNodeWithText(title).fetchSemanticsNode()
        // The title and its switch must be siblings under the same parent; a title with no parent
        // fails here on the non-null assertion.
        val nodes = row.parent!!.children
        // Dropping the nodes before the title keeps a switch from an earlier row in the same card
        // from being chosen; first throws if no toggleable node follows the title.
        val id = nodes.drop(nodes.indexOfFirst { it.id == row.id })
            .first { SemanticsProperties.ToggleableState in it.config }.id
        // The switch carries no text of its own, so it is addressed by its semantics id.
        return compose.onNode(SemanticsMatcher("switch of $title") { it.id == id })
    }

    /** Whether the activity has finished (under Robolectric a finished activity may stay RESUMED). */
    private fun <A : android.app.Activity> ActivityScenario<A>.finished(): Boolean {
        // Starting at true makes a DESTROYED scenario, whose activity onActivity cannot reach,
        // count as finished.
        var f = true
        // onActivity runs the block on the main thread and returns after it, so f is set before it
        // is returned.
        if (state != Lifecycle.State.DESTROYED) onActivity { f = it.isFinishing }
        return f
    }

    /**
     * Polls every 100 ms, idling the rig before each read, until ok accepts the value or 20 s
     * pass; on timeout it returns the last value instead of failing, so the caller's own
     * assertions report the mismatch.
     */
    private fun <T> until(what: () -> T, ok: (T) -> Boolean): T {
        val end = System.currentTimeMillis() + 20_000
        while (true) {
            rig.idle()
            val v = what()
            if (ok(v) || System.currentTimeMillis() > end) return v
            Thread.sleep(100)
        }
    }

    @Test fun masterSwitchTurnsAutomationsAndTheServiceOnAndOff() {
        station.signIn(ctx)
        // The test presets notifications and the enabled flag off and automations on, so the first
        // click on the master switch turns automations off.
        prefs.enabled = false
        prefs.receiveNotifications = false
        prefs.automations = true
        open()
        val app = shadowOf(rig.ctx)
        // The master switch is the first toggleable node on the screen.
        compose.onAllNodes(isToggleable())[0].performClick()
        assertFalse(prefs.automations)
        // nextStoppedService takes the oldest recorded stop from the shadow's list, so each check
        // consumes one event.
        assertEquals(TelemetryService::class.java.name, app.nextStoppedService.component!!.className)
        // With automations off, this section is not composed at all, not merely hidden.
        compose.onNodeWithText("What automations can do").assertDoesNotExist()

        compose.onAllNodes(isToggleable())[0].performClick()
        assertTrue(prefs.automations)
        assertEquals(TelemetryService::class.java.name, app.nextStartedService.component!!.className)
        compose.onNodeWithText("What automations can do").assertExists()
    }

    @Test fun triggerActionAndValueSwitchedOffAreStoredAndRepublished() {
        rig.start()
        open()
        // performScrollTo brings each row into view first, because the lower rows may be off
        // screen.
        for (title in listOf("Phone started", "Ring", "Volume")) switchOf(title).performScrollTo().performClick()
        // Each switched-off item is stored as its kind and id joined by a colon.
        assertEquals(setOf("trigger:boot", "action:ring", "value:volume"), prefs.automationsOff)

        // Returns the "needs" of the first entry of the given type; optString yields "" when the
        // key is absent, and first throws if no entry has that type.
        fun JSONArray.needs(type: String) =
            (0 until length()).map { getJSONObject(it) }.first { it.getString("type") == type }.optString("needs")
        // Each switch republishes; the last publication carries all three.
        val caps = until({ station.get("/admin/capabilities").getJSONObject("capabilities").optJSONObject(rig.phone) }) {
            // The values stop mentioning volume only once the third switch has been republished,
            // so this waits for the last publication rather than the first.
            it != null && "volume" !in it.getJSONArray("values").toString()
        }!!
        assertEquals("turned_off", caps.getJSONArray("triggers").needs("boot"))
        assertEquals("turned_off", caps.getJSONArray("actions").needs("ring"))
        // Charging was not touched, so its needs is empty, in contrast with the "turned_off" on
        // boot and ring.
        assertEquals("", caps.getJSONArray("triggers").needs("charging"))
        assertTrue("battery" in caps.getJSONArray("values").toString())
    }

    @Test fun eachPermissionRowExplainsAndAsks() {
        rig.start()
        val scenario = open()
        // Rows are counted by their "Explain" buttons; the test expects at least three.
        val rows = compose.onAllNodesWithText("Explain").fetchSemanticsNodes().size
        assertTrue(rows >= 3)
        val asked = mutableSetOf<String>()
        // Holds the previous permission request, because the shadow keeps returning the last one
        // even when a later row made none.
        var lastRequest: Any? = null
        repeat(rows) { i ->
            compose.onAllNodesWithText("Explain")[i].performScrollTo().performClick()
            // The dialog is titled with the permission the row needs.
            assertEquals(1, Need.entries.count { compose.onAllNodesWithText(it.title).fetchSemanticsNodes().isNotEmpty() })
            // Confirming the dialog must also close it, which the next line checks.
            compose.onNodeWithText("Open").performClick()
            compose.onNodeWithText("Open").assertDoesNotExist()
            scenario.onActivity { a ->
                val s = shadowOf(a)
                // For each row, what was asked is the action of an activity the row started or,
                // failing that, the first permission of a request newer than the last one seen.
                val request = s.lastRequestedPermission
                val what = s.nextStartedActivity?.action
                    ?: request.takeIf { it !== lastRequest }?.requestedPermissions?.first()
                // A row that neither started an activity nor made a new permission request fails
                // here with its index.
                assertTrue("row $i asked for nothing", what != null)
                asked += what!!
                lastRequest = request
            }
        }
        // Across all rows, fine location must have been requested and the notification listener
        // detail settings opened.
        assertTrue(asked.toString(), "android.permission.ACCESS_FINE_LOCATION" in asked)
        assertTrue(asked.toString(), android.provider.Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS in asked)
    }

    @Test fun placesListShowsSavedPlacesAndRemovesOneAfterConfirming() {
        shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION, true)
        rig.start()
        // Two places are stored before the screen opens, so the list shows them on first
        // composition.
        Places.add(ctx, "Home", 45.0, 9.0, 150)
        Places.add(ctx, "Work", 45.1, 9.1, 300)
        open()
        compose.onNodeWithText("Home").performScrollTo().assertExists()
        compose.onNodeWithText("Work").assertExists()

        compose.onNodeWithContentDescription("Remove Home").performClick()
        // The confirmation quotes the place name in curly quotes.
        compose.onNodeWithText("Remove “Home”?").assertExists()
        compose.onNodeWithText("Cancel").performClick()
        // Cancelling leaves both places stored.
        assertEquals(2, Places.list(ctx).size)

        compose.onNodeWithContentDescription("Remove Home").performClick()
        // Text matching is exact by default, so "Remove" picks the confirm button and not the
        // dialog title that starts with the same word.
        compose.onNodeWithText("Remove").performClick()
        assertEquals(listOf("Work"), Places.list(ctx).map { it.name })
        compose.onNodeWithText("Home").assertDoesNotExist()
    }

    @Test fun logShowsTheRecentEntriesEvenWithAutomationsOff() {
        station.signIn(ctx)
        prefs.automations = false
        // Two log entries, one stamped two minutes back and one stamped now, are stored before the
        // screen opens.
        Automations.addLog(ctx, Automations.LogEntry(System.currentTimeMillis() - 120_000, "Ring", "Lost phone", true, null))
        Automations.addLog(ctx, Automations.LogEntry(System.currentTimeMillis(), "Vibrate", null, false, "No vibrator"))
        open()
        // With automations off, the "react to" section is absent, yet the log below is still
        // shown.
        compose.onNodeWithText("What automations can react to").assertDoesNotExist()
        compose.onNodeWithText("Ring").performScrollTo().assertExists()
        // Substring matching is needed because more text follows the separator in the same node.
        compose.onNodeWithText("“Lost phone” · ", substring = true).assertExists()
        compose.onNodeWithText("No vibrator", substring = true).assertExists()
    }

    /** The station asks; the card it posts is tapped, which opens the dialog. */
    private fun ask(type: String, params: JSONObject): Pair<String, ActivityScenario<AskActivity>> {
        rig.start()
        // The id returned for the action is both the suffix of the card's notification tag and the
        // key for reading its result.
        val id = rig.action(type, params)
        rig.deliver()
        // first throws if no active notification carries the tag "auto-ask:<id>".
        val card = ctx.getSystemService(NotificationManager::class.java).activeNotifications
            .first { it.tag == "auto-ask:$id" }.notification
        // Launching the intent saved in the card's PendingIntent stands in for a tap on the card.
        return id to ActivityScenario.launch(shadowOf(card.contentIntent).savedIntent)
    }

    @Test fun choiceQuestionFromItsCardPostsTheAnswerAndCloses() {
        val (id, dialog) = ask("ask", JSONObject().put("title", "Which light?").put("choices", JSONArray(listOf("Red", "Blue"))))
        compose.onNodeWithText("Which light?").assertExists()
        compose.onNodeWithText("Blue").performClick()
        // The answer is posted as outputs holding the chosen text and its zero-based index: "Blue"
        // is the second choice, so index 1.
        val out = rig.result(id).getJSONObject("outputs")
        assertEquals("Blue", out.getString("choice"))
        assertEquals(1, out.getInt("index"))
        assertTrue(dialog.finished())
    }

    @Test fun numberOutOfRangeShowsTheErrorAndStaysThenAValidOneIsPosted() {
        val (id, dialog) = ask("ask_number", JSONObject().put("title", "How many?").put("min", 1).put("max", 10))
        // 42 lies above the max of 10, so Send must refuse it.
        compose.onNode(hasSetTextAction()).performTextInput("42")
        compose.onNodeWithText("Send").performClick()
        // The error names the bound that was broken, and the dialog stays open.
        compose.onNodeWithText("The largest answer is 10").assertExists()
        assertFalse(dialog.finished())

        // 7 lies within 1..10, so it is posted as the number output and the dialog finishes.
        compose.onNode(hasSetTextAction()).performTextReplacement("7")
        compose.onNodeWithText("Send").performClick()
        assertEquals(7, rig.result(id).getJSONObject("outputs").getInt("number"))
        assertTrue(dialog.finished())
    }
}
