/*
 * Tests how transfers sent by a second signed-in device, the desktop called Laptop, reach this
 * phone while TelemetryService is polling. polling() signs the phone in, registers the laptop,
 * switches automations off, starts the service and waits for a non-blank notifyCursor, so every
 * test sends only after the service has stored a position. send() posts either JSON fields
 * addressed to this phone in the body or raw bytes addressed in the query, always with the
 * laptop's token. Each test then checks one visible effect: a notification found by title, the
 * clipboard, a started activity, or the Ringer state.
 */
package space.bradevex.companion

import android.app.Application
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.service.notification.StatusBarNotification
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** What another device sends arrives through the service's long poll. */
@RunWith(RobolectricTestRunner::class)
class TransfersTest {
    @get:Rule val station = Station()
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val nm = ctx.getSystemService(NotificationManager::class.java)
    private lateinit var me: String
    private lateinit var laptop: JSONObject

    /**
     * Looks for an active notification whose android.title extra equals title, repeating the
     * lookup through until while it finds nothing. The !! turns a notification that never appears
     * into a test failure instead of a null.
     */
    private fun shown(title: String): StatusBarNotification =
        until({ nm.activeNotifications.firstOrNull { it.notification.extras.getCharSequence("android.title")?.toString() == title } }) { it != null }!!

    @Before fun polling() {
        // FileProvider keeps its roots per authority in a static map that outlives each test's data dir.
        FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as HashMap<*, *>).clear() }
        // This id is the to address of every send, whether in the JSON body or in the file query.
        me = station.signIn(ctx).getString("id")
        laptop = station.device("Laptop", "desktop")
        Prefs(ctx).automations = false
        // Creating the service and delivering a start command with start id 1 runs its startup as
        // a real start would.
        Robolectric.buildService(TelemetryService::class.java).create().startCommand(0, 1)
        // Tests send nothing until the service has saved a cursor, the sign that its polling has
        // begun.
        until({ Prefs(ctx).notifyCursor }) { it.isNotBlank() }
    }

    /** The laptop sends: JSON fields, or a raw file. */
    private fun send(fields: JSONObject? = null, file: ByteArray? = null) {
        // A file body holds only raw bytes, so its recipient goes in ?to=<phone>; JSON sends carry
        // the recipient in the body instead.
        val c = URL(station.url + "/transfers" + if (file != null) "?to=$me" else "").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Authorization", "Bearer " + laptop.getString("access_token"))
        c.setRequestProperty("Content-Type", if (file != null) "text/plain" else "application/json")
        // The name arrives percent-encoded: notes%2Fday%201.txt decodes to notes/day 1.txt, and
        // the file test expects day 1.txt, so only the last segment is kept.
        c.setRequestProperty("X-Filename", "notes%2Fday%201.txt")
        // JSON fields get to set to a one-element array holding this phone's id. When file is
        // null, fields must be given or !! throws.
        c.outputStream.use { it.write(file ?: fields!!.put("to", org.json.JSONArray().put(me)).toString().toByteArray()) }
        // Any status other than 200 fails the test at the send, not later at the check.
        assertEquals(200, c.responseCode)
    }

    /**
     * Text of the first clip item, or null while the clipboard holds nothing.
     */
    private fun clip() = ctx.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text?.toString()

    /**
     * The first link only notifies, and the notification's tap intent carries the URL. Once
     * openLinks is set, the second link starts an ACTION_VIEW activity without a tap.
     */
    @Test fun linkNotifiesOrOpensAtOnce() {
        send(JSONObject().put("kind", "link").put("url", "https://example.org/a"))
        val tap = shadowOf(shown("Link from Laptop").notification.contentIntent).savedIntent
        assertEquals("https://example.org/a", tap.dataString)
        Prefs(ctx).openLinks = true
        send(JSONObject().put("kind", "link").put("url", "https://example.org/b"))
        // Robolectric's nextStartedActivity removes each intent as it returns it, so the check
        // repeats until an activity has been started.
        val opened = until({ shadowOf(ctx).nextStartedActivity }) { it != null }
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://example.org/b", opened.dataString)
    }

    @Test fun textNotifiesWithCopy() {
        send(JSONObject().put("kind", "text").put("text", "the door code is 4821"))
        val n = shown("Text from Laptop").notification
        assertEquals("the door code is 4821", n.extras.getCharSequence("android.text").toString())
        // Firing the Copy button's PendingIntent puts the text on the clipboard, so the test waits
        // for a non-null clip.
        n.actions.single { it.title == "Copy" }.actionIntent.send()
        assertEquals("the door code is 4821", until({ clip() }) { it != null })
    }

    /**
     * A clipboard transfer needs no tap: the text lands on the clipboard by itself.
     */
    @Test fun clipboardIsCopied() {
        send(JSONObject().put("kind", "clipboard").put("text", "copied over"))
        assertEquals("copied over", until({ clip() }) { it == "copied over" })
    }

    @Test fun fileIsSavedAndOpensThroughTheFileProvider() {
        val bytes = "shopping list".toByteArray()
        send(file = bytes)
        // The second copy of the same name does not overwrite the first: it is saved as day 1
        // (1).txt, and both notifications must appear.
        send(file = bytes)
        shown("day 1.txt")
        val open = shadowOf(shown("day 1 (1).txt").notification.contentIntent).savedIntent
        assertEquals("content", open.data!!.scheme)
        assertEquals("space.bradevex.companion.files", open.data!!.authority)
        assertEquals("text/plain", open.type)
        // The encoded path day%201%20(1).txt places the file under received/ in the provider's
        // files root, with its spaces escaped.
        assertEquals("/files/received/day%201%20(1).txt", open.data!!.encodedPath)
        // Reading the content URI back returns exactly the bytes sent.
        assertArrayEquals(bytes, ctx.contentResolver.openInputStream(open.data!!)!!.readBytes())
    }

    /**
     * A ring transfer starts the Ringer, and the Stop button on the ringing notification ends it.
     */
    @Test fun ringStartsAndTheStopActionEndsIt() {
        send(JSONObject().put("kind", "ring"))
        until({ Ringer.ringing }) { it }
        val stop = shown("Your phone is ringing").notification.actions.single { it.title == "Stop" }
        stop.actionIntent.send()
        assertFalse(until({ Ringer.ringing }) { !it })
    }

    /**
     * RingActivity names who rang. A later ring_stop transfer stops the Ringer, and the screen
     * then closes itself.
     */
    @Test fun ringScreenShowsWhoAndRingStopClosesIt() {
        send(JSONObject().put("kind", "ring"))
        assertTrue(until({ Ringer.ringing }) { it })
        var screen: RingActivity? = null
        ActivityScenario.launch(RingActivity::class.java).onActivity { screen = it }
        compose.onNodeWithText("Rung from Laptop").assertExists()
        send(JSONObject().put("kind", "ring_stop"))
        assertFalse(until({ Ringer.ringing }) { !it })
        // Allows the activity up to 5 seconds to start finishing after the ring stops.
        compose.waitUntil(5_000) { screen!!.isFinishing }
    }
}
