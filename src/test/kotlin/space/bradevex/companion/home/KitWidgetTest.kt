/*
 * Robolectric tests for the HomeContent design kit and for button presses. model creates a widget
 * on the Station rule, fetches it through HomeRefresh.fetch and wraps the result in a HomeModel.
 * design and stack build the design JSON by joining strings. Each rendering test composes
 * HomeContent at a fixed size in a Glance unit test and asserts which exact texts exist. press
 * runs ButtonPressAction on a background thread while turning the main looper, then returns the
 * latest toast, so the station's reply can be checked as the message the user would see.
 */
package space.bradevex.companion.home

import android.content.Context
import android.os.Looper
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceId
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.testing.unit.assertHasRunCallbackClickAction
import androidx.glance.appwidget.testing.unit.runGlanceAppWidgetUnitTest
import androidx.glance.testing.unit.hasAnyDescendant
import androidx.glance.testing.unit.hasClickAction
import androidx.glance.testing.unit.hasText
import androidx.glance.testing.unit.hasTextEqualTo
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import space.bradevex.companion.Prefs
import space.bradevex.companion.Station

@RunWith(RobolectricTestRunner::class)
class KitWidgetTest {
    @get:Rule val station = Station()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /** A widget of [type] with [data] set on the station, fetched as the app does. */
    private fun model(type: String, data: String, kind: Kind = Kind.CUSTOM): HomeModel {
        val body = JSONObject().put("type", type).put("title", "Panel").put("data", JSONObject(data))
        val id = JSONObject(station.admin("POST", "/admin/widgets", body.toString())).getString("id")
        val s = Source("widget", id, type, "Panel")
        // The fetched data is passed straight into the model, so no app widget needs to be placed.
        return HomeModel(1, kind, s, Style(), HomeRefresh.fetch(ctx, s), true)
    }

    /**
     * extra is pasted inside the outer object after data, so it must begin with a comma, as in
     * ","vars":{...}".
     */
    private fun design(root: String, data: String, extra: String = "") =
        """{"design":{"root":$root},"data":$data $extra}"""

    /**
     * more is pasted after children inside the stack object, so it also must begin with a comma,
     * as in ","align":"between"".
     */
    private fun stack(vararg kids: String, dir: String = "col", more: String = "") =
        """{"type":"stack","dir":"$dir","children":[${kids.joinToString(",")}] $more}"""

    @Test fun dataBlocksDrawFromData() {
        station.signIn(ctx)
        val m = model("custom", design(stack(
            """{"type":"text","text":"Hi {{name}}"}""",
            """{"type":"number","path":"count","label":"Visits","prefix":"€","suffix":"k"}""",
            """{"type":"badge","text":"{{state|upper}}","tone":"good"}""",
            """{"type":"progress","path":"done","max":4,"label":"Steps {{done}}/4"}""",
            """{"type":"link","href":"https://example.com/d","label":"Docs"}""",
            """{"type":"link","href":"https://example.com/e"}""",
        ), """{"name":"Ada","count":12,"state":"ok","done":3}"""))
        runGlanceAppWidgetUnitTest {
            setAppWidgetSize(DpSize(300.dp, 400.dp))
            setContext(ctx)
            provideComposable { HomeContent(m) }
            // The expected texts follow the design in order. The label "Visits" shows as "VISITS".
            // The €, 12 and k are three separate texts. "{{state|upper}}" gives "OK", and "Steps
            // {{done}}/4" gives "Steps 3/4". A link with no label shows "Open".
            for (t in listOf("Hi Ada", "VISITS", "€", "12", "k", "OK", "Steps 3/4", "Docs", "Open"))
                onNode(hasTextEqualTo(t)).assertExists()
        }
    }

    @Test fun layoutBlocksRepeatAndStack() {
        station.signIn(ctx)
        val m = model("custom", design(stack(
            stack("""{"type":"text","text":"left"}""", """{"type":"text","text":"right"}""", dir = "row", more = ""","align":"between""""),
            """{"type":"divider"}""", """{"type":"spacer"}""",
            """{"type":"repeat","path":"items","limit":2,"children":[{"type":"text","text":"{{@.n}} of {{$.total}}"}]}""",
            """{"type":"image","src":"https://127.0.0.1:1/x.png","shape":"round"}""",
            """{"type":"spark","path":"series"}""",
        ), """{"items":[{"n":"one"},{"n":"two"},{"n":"three"}],"total":3,"series":[1,4,2]}"""))
        runGlanceAppWidgetUnitTest {
            setAppWidgetSize(DpSize(300.dp, 400.dp))
            setContext(ctx)
            provideComposable { HomeContent(m) }
            // The repeat walks items with limit 2, where {{@.n}} reads the current item and
            // {{$.total}} reads the root data. This gives "one of 3" and "two of 3".
            for (t in listOf("left", "right", "one of 3", "two of 3")) onNode(hasTextEqualTo(t)).assertExists()
            // The third item is cut by the limit, so no text may even contain "three".
            onNode(hasText("three")).assertDoesNotExist()
        }
    }

    @Test fun conditionsAndVarsChooseWhatShows() {
        station.signIn(ctx)
        val m = model("custom", design(stack(
            """{"type":"text","text":"mode {{var.mode}}"}""",
            """{"type":"text","text":"flag on","show_if":{"path":"flag","op":"truthy"}}""",
            """{"type":"text","text":"no items","show_if":{"path":"items","op":"missing"}}""",
            """{"type":"text","text":"big only","hide":["narrow"]}""",
            """{"type":"text","text":"is two","show_if":{"path":"var.level","op":"eq","value":"2"}}""",
        ), """{"flag":false,"items":[]}""", ""","vars":{"mode":"eco","level":2}"""))
        runGlanceAppWidgetUnitTest {
            // The width of 220 dp is what the "hide":["narrow"] case below is judged against.
            setAppWidgetSize(DpSize(220.dp, 300.dp))
            setContext(ctx)
            provideComposable { HomeContent(m) }
            // Here "mode eco" comes from vars, "no items" shows because items is an empty list,
            // and "is two" shows because the number level 2 equals the string "2".
            for (t in listOf("mode eco", "no items", "is two")) onNode(hasTextEqualTo(t)).assertExists()
            // "flag on" is hidden because flag is false, and "big only" is hidden at this narrow
            // width.
            for (t in listOf("flag on", "big only")) onNode(hasTextEqualTo(t)).assertDoesNotExist()
        }
    }

    /** Runs a press as the widget host does, off the main thread, while the main looper turns. */
    private fun press(automation: String): String? {
        // Reset first so the returned toast can only come from this press.
        ShadowToast.reset()
        val t = Thread { runBlocking {
            ButtonPressAction().onAction(ctx, object : GlanceId {}, actionParametersOf(ButtonPressAction.BUTTON to automation))
        } }.apply { start() }
        val end = System.currentTimeMillis() + 15_000
        // The loop ends when the press thread finishes, or after 15 seconds, whichever comes
        // first. Each pass idles the main looper so work the action posts there can run.
        while (t.isAlive && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // One more idle runs a toast posted just as the thread ended. If no toast was shown, the
        // result is null.
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowToast.getTextOfLatestToast()
    }

    /** The pill labelled [label] presses [automation], and the station records the press. */
    private fun pressesThroughThePill(m: HomeModel, label: String, me: JSONObject) {
        runGlanceAppWidgetUnitTest {
            setAppWidgetSize(DpSize(300.dp, 300.dp))
            setContext(ctx)
            provideComposable { HomeContent(m) }
            // The widget's own tap holds the pill too; the pill is the inner one.
            onAllNodes(hasClickAction() and hasAnyDescendant(hasTextEqualTo(label))).assertCountEquals(2)[1]
                .assertHasRunCallbackClickAction<ButtonPressAction>(actionParametersOf(ButtonPressAction.BUTTON to "a7"))
        }
        // The station's reply message for a7 is what the toast must show.
        station.admin("POST", "/admin/buttons/a7", """{"message":"Lights on"}""")
        assertEquals("Lights on", press("a7"))
        // The first recorded press must name the automation a7.
        assertEquals("a7", station.get("/admin/presses").getJSONArray("presses").getJSONObject(0).getString("automation"))
        val events = station.get("/admin/events?device=" + me.getString("id")).getJSONArray("events")
        // The press must also have queued a device event that mentions "variables".
        assertTrue(events.toString(), events.toString().contains("\"variables\""))
    }

    @Test fun kitButtonPressesItsAutomation() {
        val me = station.signIn(ctx)
        val m = model("custom", design(stack("""{"type":"button","automation":"a7"}"""), "{}",
            ""","buttons":{"a7":{"id":"a7","label":"Lights"}}"""))
        pressesThroughThePill(m, "Lights", me)
    }

    @Test fun buttonWidgetPillPressesItsAutomation() {
        val me = station.signIn(ctx)
        // The config label "Porch" overrides the button's own label "Lights", so the pill is found
        // by "Porch".
        val m = model("button", """{"config":{"automation":"a7","label":"Porch"},"button":{"id":"a7","label":"Lights"}}""", Kind.ANY)
        pressesThroughThePill(m, "Porch", me)
    }

    @Test fun pressFailuresAndSignedOutSaySo() {
        station.signIn(ctx)
        // A 500 reply from the station must become the generic failure toast.
        station.admin("POST", "/admin/buttons/a7", """{"status":500}""")
        assertEquals("Couldn't press it right now.", press("a7"))
        // An empty reply has no message, so the default "Done ✓" is shown.
        station.admin("POST", "/admin/buttons/a7", "{}")
        assertEquals("Done ✓", press("a7"))
        // Without tokens, the press is answered with the sign-in toast.
        Prefs(ctx).clearTokens()
        assertEquals("Sign in to Bradevex first.", press("a7"))
    }
}
