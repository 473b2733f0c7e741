/*
 * Tests the message side of TelemetryService. Messages posted through the station's admin surface
 * must appear as notifications, and their buttons must copy, call an HTTP endpoint and clear. A
 * failed call must keep the message and post an error, a delete must remove the message, and an
 * expired access token must be renewed while the poll goes on. Each test calls polling() first,
 * which returns only once Prefs holds a notify cursor, so messages posted afterwards arrive
 * through the running poll.
 */
package space.bradevex.companion

import android.app.Application
import android.app.NotificationManager
import android.content.ClipboardManager
import android.os.Looper
import android.service.notification.StatusBarNotification
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Messages through the service's long poll: notifications, their buttons, deletes, an expired token. */
@RunWith(RobolectricTestRunner::class)
class PollerTest {
    @get:Rule val station = Station()
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val nm = ctx.getSystemService(NotificationManager::class.java)

    /**
     * Finds an active notification by its "android.title" extra; null when none has that title.
     */
    private fun shown(title: String): StatusBarNotification? =
        nm.activeNotifications.firstOrNull { it.notification.extras.getCharSequence("android.title")?.toString() == title }

    /** Signs in, starts the service and waits until the poll holds its cursor. */
    private fun polling(expired: Boolean = false): JSONObject {
        val me = station.signIn(ctx)
        Prefs(ctx).automations = false
        // The token is expired on the station before the service starts, so the very first poll
        // runs into it.
        if (expired) station.admin("POST", "/admin/devices/${me.getString("id")}/expire")
        Robolectric.buildService(TelemetryService::class.java).create().startCommand(0, 1)
        // A non-blank cursor is taken as the sign that the poll is running.
        until({ Prefs(ctx).notifyCursor }) { it.isNotBlank() }
        return me
    }

    private fun message(m: JSONObject) = station.admin("POST", "/admin/messages", m.toString())

    @Test fun messageShowsWithButtonsThatCopyAndCallAndClear() {
        val me = polling()
        // The Report button posts to the station's own /state/phone with this device's access
        // token, and clear=true asks for the notification to be removed once the call succeeds.
        val call = JSONObject().put("action", "http").put("label", "Report").put("url", "${station.url}/state/phone")
            .put("headers", JSONObject().put("Authorization", "Bearer " + me.getString("access_token"))
                .put("Content-Type", "application/json"))
            .put("body", """{"label":"From the button","charging":false}""").put("clear", true)
        val copy = JSONObject().put("action", "copy").put("label", "Copy code").put("value", "4821")
        message(JSONObject().put("id", "m1").put("title", "Door").put("message", "Someone rang").put("priority", 5)
            .put("actions", JSONArray().put(copy).put(call)))
        val n = until({ shown("Door") }) { it != null }!!.notification
        assertEquals("Someone rang", n.extras.getCharSequence("android.text").toString())
        assertEquals(listOf("Copy code", "Report"), n.actions.map { it.title.toString() })
        // Priority 5 must land on a channel with high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel(n.channelId).importance)

        n.actions[0].actionIntent.send()
        // The copy action runs on the main looper; idling it lets the clipboard write happen
        // before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("4821", ctx.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        // Copying does not dismiss the message.
        assertNotNull(shown("Door"))

        n.actions[1].actionIntent.send()
        // Only once the notification has gone is the station checked for the label the call sent.
        until({ shown("Door") }) { it == null }
        assertEquals("From the button", station.get("/admin/phone").getJSONObject("current").getString("label"))
        assertNull(shown("Door"))
    }

    @Test fun failedButtonKeepsTheMessageAndSaysWhy() {
        polling()
        message(JSONObject().put("title", "Gate").put("message", "Open?").put("actions", JSONArray()
            .put(JSONObject().put("action", "http").put("label", "Open").put("url", "${station.url}/nowhere").put("clear", true))))
        until({ shown("Gate") }) { it != null }!!.notification.actions[0].actionIntent.send()
        // A 404 from /nowhere posts a second notification, titled with the button's label and
        // carrying the HTTP status as its text.
        val err = until({ shown("Couldn't run “Open”") }) { it != null }
        assertEquals("HTTP 404", err!!.notification.extras.getCharSequence("android.text").toString())
        assertNotNull(shown("Gate"))
    }

    @Test fun deleteRemovesTheMessage() {
        polling()
        message(JSONObject().put("id", "m2").put("sequence_id", "door").put("title", "Door").put("message", "Ring"))
        until({ shown("Door") }) { it != null }
        // The delete names the message by its id, m2.
        station.admin("POST", "/admin/deletes", """{"id":"m2"}""")
        // until returns its last lookup, so null here means the notification went within the 20 s
        // limit.
        assertNull(until({ shown("Door") }) { it == null })
    }

    @Test fun expiredTokenIsRefreshedAndThePollGoesOn() {
        val me = polling(expired = true)
        message(JSONObject().put("title", "After").put("message", "still here"))
        assertNotNull(until({ shown("After") }) { it != null })
        // A different access token in Prefs shows that a refresh took place.
        assertNotEquals(me.getString("access_token"), Prefs(ctx).accessToken)
    }
}
