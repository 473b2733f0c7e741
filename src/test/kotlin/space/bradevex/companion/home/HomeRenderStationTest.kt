/*
 * Checks widget data end to end: station admin calls seed a widget or the user record,
 * HomeRefresh.fetch retrieves the entry for a Source, and HomeContent draws it in a Glance unit
 * test at 300×260 dp. The expected texts show both that the fetch succeeded and that the matching
 * view rendered.
 */
package space.bradevex.companion.home

import android.content.Context
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.appwidget.testing.unit.runGlanceAppWidgetUnitTest
import androidx.glance.testing.unit.hasTextEqualTo
import androidx.test.core.app.ApplicationProvider
import kotlin.time.Duration.Companion.seconds
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import space.bradevex.companion.Station

/** A widget's data as the station serves it, fetched by HomeRefresh and drawn by HomeContent. */
@RunWith(RobolectricTestRunner::class)
class HomeRenderStationTest {
    @get:Rule val station = Station()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    private fun shows(s: Source, vararg texts: String) {
        // The fetch happens before the Glance test starts, so the composable receives an entry
        // already fetched from the stub.
        val e = HomeRefresh.fetch(ctx, s)
        runGlanceAppWidgetUnitTest(30.seconds) {
            setContext(ctx); setAppWidgetSize(DpSize(300.dp, 260.dp))
            provideComposable { HomeContent(HomeModel(1, Kind.ANY, s, Style(), e, signedIn = true)) }
            for (t in texts) onNode(hasTextEqualTo(t)).assertExists()
        }
    }

    @Test fun stationWidgetAndUserRecord() {
        station.signIn(ctx)
        // The admin POST answers with JSON whose id names the widget; that id becomes the Source's
        // id.
        val id = JSONObject(station.admin("POST", "/admin/widgets",
            """{"type":"steam","title":"Games","data":{"name":"Gabe","state":"online","in_game":{"name":"Portal"}}}""")).getString("id")
        // The widget title is rendered in upper case, so "Games" appears as "GAMES".
        shows(Source(Source.KIND_WIDGET, id, "steam", "Games"), "GAMES", "Gabe", "Playing Portal")
        station.admin("POST", "/admin/user", """{"phone":{"battery":9,"charging":false}}""")
        // The phone view shows the user record's battery 9 as "9%" and charging=false as "On
        // battery".
        shows(Source(Source.KIND_WIDGET, "p", "phone"), "PHONE", "9%", "On battery")
    }
}
