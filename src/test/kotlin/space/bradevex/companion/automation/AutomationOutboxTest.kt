package space.bradevex.companion.automation

import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import space.bradevex.companion.Prefs
import space.bradevex.companion.Station
import space.bradevex.companion.automation.AutomationRig.Companion.trigger

/** The outbox: events wait while the station is down and go out in order once it is back. */
@RunWith(RobolectricTestRunner::class)
class AutomationOutboxTest {
    @get:Rule val station = Station()
    private val rig = AutomationRig(station)
    private val ctx = rig.ctx

    @After fun tearDown() = rig.finish()

    @Test fun eventsWaitWhileTheStationIsDownAndGoOutInOrder() {
        rig.start(trigger("screen"))
        val prefs = Prefs(ctx)
        val url = prefs.apiUrl
        prefs.apiUrl = "http://127.0.0.1:1"   // nothing listens there
        for (action in listOf(Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON, Intent.ACTION_USER_PRESENT)) {
            ctx.sendBroadcast(Intent(action))
            rig.idle()
        }
        rig.settle()
        assertTrue(Automations.hasOutbox(ctx))
        assertTrue(rig.events("screen", 0).isEmpty())

        // Back, with an access token that expired meanwhile: one refresh, then the heartbeat's flush.
        prefs.apiUrl = url
        prefs.accessToken = "expired"
        if (Automations.hasOutbox(ctx)) Automations.background { Automations.flush(ctx) }
        val states = rig.events("screen", 3).map { it.getJSONObject("data").getString("state") }
        assertEquals(listOf("off", "on", "unlocked"), states)
        rig.settle()
        assertFalse(Automations.hasOutbox(ctx))
    }
}
