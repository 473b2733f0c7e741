/*
 * Tests the actions the station sends to this phone, driven through AutomationRig. Each test
 * queues actions, hands them over as one poll batch with deliver(), and reads the result the
 * station received with result(id). Robolectric shadows supply the hardware and system services
 * the actions touch: camera, audio, notification policy, package manager, battery broadcast and
 * text-to-speech. Assertions cover both the reported result and the device state afterwards.
 * tearDown stops the Ringer, clears Updater.foreground and signs out through rig.finish(), because
 * both objects keep state that is reached statically.
 */
package space.bradevex.companion.automation

import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowTextToSpeech
import space.bradevex.companion.Prefs
import space.bradevex.companion.Ringer
import space.bradevex.companion.Station
import space.bradevex.companion.Updater

/** Actions sent from the station: each runs and posts its result; refusals, expiry, repeats and cancels. */
@RunWith(RobolectricTestRunner::class)
class AutomationActionsTest {
    @get:Rule val station = Station()
    private val rig = AutomationRig(station)
    private val ctx = rig.ctx
    /**
     * A getter, so each use wraps the current NotificationManager in a fresh shadow.
     */
    private val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))

    @After fun tearDown() {
        Ringer.stop(ctx)
        Updater.foreground = false
        rig.finish()
    }

    /**
     * Builds params from pairs. For example, p("seconds" to 10) gives {"seconds":10}.
     */
    private fun p(vararg kv: Pair<String, Any>) = JSONObject().apply { kv.forEach { put(it.first, it.second) } }
    /**
     * Titles of every notification posted so far. A notification without a title contributes the
     * string null.
     */
    private fun titles() = nm.allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() }

    /**
     * A notify action reports ok, posts its title, and the first log entry carries the action's
     * label as its title.
     */
    @Test fun notifyShowsTheMessage() {
        rig.start()
        val id = rig.action("notify", p("title" to "Door", "message" to "Someone rang"))
        rig.deliver()
        assertTrue(rig.result(id).getBoolean("ok"))
        assertTrue(titles().contains("Door"))
        assertEquals("Show a notification", Automations.log.first().title)
    }

    @Test fun ringVibrateFlashlightVolumeDndAndMediaRun() {
        val cameras = ctx.getSystemService(CameraManager::class.java)
        // A camera 0 that reports a flash unit, plus granted policy access, lets flashlight and
        // do_not_disturb run instead of being refused.
        val flash = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        shadowOf(cameras).addCamera("0", flash)
        nm.setNotificationPolicyAccessGranted(true)
        rig.start()
        // All six actions go out in a single batch, and every one must report ok.
        val ids = listOf(
            rig.action("ring", p("seconds" to 10)),
            rig.action("vibrate", p("pattern" to "double")),
            rig.action("flashlight", p("state" to "on")),
            rig.action("set_volume", p("stream" to "alarm", "level" to 100)),
            rig.action("do_not_disturb", p("state" to "alarms")),
            rig.action("media", p("command" to "next")),
        )
        rig.deliver()
        val results = ids.map { rig.result(it) }
        // The whole results list is the failure message, so a refused action shows its own reason.
        assertTrue(results.toString(), results.all { it.getBoolean("ok") })
        assertEquals("Ringing for 10 seconds", results[0].getString("message"))
        assertTrue(Ringer.ringing)
        assertTrue(shadowOf(cameras).getTorchMode("0"))
        val audio = ctx.getSystemService(AudioManager::class.java)
        // A level of 100 maps to the alarm stream's maximum volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM))
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALARMS,
            ctx.getSystemService(NotificationManager::class.java).currentInterruptionFilter)
        // The next command is dispatched as a KEYCODE_MEDIA_NEXT key event.
        assertEquals(KeyEvent.KEYCODE_MEDIA_NEXT, shadowOf(audio).dispatchedMediaKeyEvents.last().keyCode)
    }

    @Test fun clipboardSpeakAndOpeningLinksAndAppsRun() {
        val notes = ComponentName("com.example.notes", "com.example.notes.Main")
        // Registers a launcher activity for com.example.notes, so open_app has something to start.
        shadowOf(ctx.packageManager).addActivityIfNotPresent(notes)
        shadowOf(ctx.packageManager).addIntentFilterForActivity(notes,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        rig.start()
        val copy = rig.action("clipboard", p("text" to "hello"))
        val speak = rig.action("speak", p("text" to "Dinner is ready"))
        // The URL has no scheme. The notification it later produces names the host as example.com.
        val link = rig.action("open_url", p("url" to "example.com/menu"))
        rig.deliver()
        // Text-to-speech becomes ready only when the test calls onInit with SUCCESS. The spoken
        // text is checked after that.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // Advances the main looper by 91 seconds so that delayed work queued by these actions has
        // come due before results are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(91))
        assertTrue(rig.result(copy).getBoolean("ok"))
        assertEquals("hello", ctx.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertTrue(rig.result(speak).getBoolean("ok"))
        assertEquals("Dinner is ready", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        // In the background, without the overlay permission, the link is offered as a notification.
        assertTrue(rig.result(link).getString("message").startsWith("Shown as a notification"))
        assertTrue(titles().contains("Tap to open example.com"))

        // Marks the app as in the foreground before open_app. tearDown sets this back to false.
        Updater.foreground = true
        val app = rig.action("open_app", p("app" to "com.example.notes"))
        rig.deliver()
        assertTrue(rig.result(app).getBoolean("ok"))
        // The started activity belongs to the package the action named.
        assertEquals("com.example.notes", shadowOf(ctx).nextStartedActivity.component!!.packageName)
    }

    @Test fun getValuesReturnsTheSharedValues() {
        // A sticky broadcast with level 80, scale 100 and unplugged, read back as battery 80 and
        // charging false.
        ctx.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0))
        rig.start()
        val id = rig.action("get_values", p("fields" to JSONArray(listOf("battery", "charging", "clipboard"))))
        rig.deliver()
        val r = rig.result(id)
        assertEquals(80, r.getJSONObject("outputs").getInt("battery"))
        assertFalse(r.getJSONObject("outputs").getBoolean("charging"))
        // clipboard is switched off for sharing, so it is named in the message instead of
        // appearing among the outputs.
        assertEquals("Not shared by the phone: clipboard (switched off in the phone app)", r.getString("message"))
    }

    /**
     * Four refusals, each with a different reason. vibrate is switched off by its feature key.
     * flashlight has no camera. teleport is not a known type. do_not_disturb lacks policy access,
     * which also posts a notification asking for it. None of them reports ok.
     */
    @Test fun switchedOffUnavailableAndUngrantedActionsAreRefused() {
        rig.start()
        // Switching vibrate off after start() still refuses the action when it arrives.
        Prefs(ctx).automationsOff = setOf(Features.action("vibrate")!!.key)
        val off = rig.action("vibrate")
        val noFlash = rig.action("flashlight")
        val unknown = rig.action("teleport")
        val noDnd = rig.action("do_not_disturb")
        rig.deliver()
        assertEquals("“Vibrate” is switched off in the phone app", rig.result(off).getString("message"))
        assertTrue(rig.result(noFlash).getString("message").startsWith("This phone can't do that"))
        assertTrue(rig.result(unknown).getString("message").startsWith("This phone can't do that"))
        assertEquals("Needs “Do Not Disturb access” on the phone", rig.result(noDnd).getString("message"))
        assertFalse(listOf(off, noFlash, unknown, noDnd).any { rig.result(it).getBoolean("ok") })
        assertTrue(titles().contains("“Do Not Disturb” needs “Do Not Disturb access”"))
    }

    @Test fun expiredRepeatedAndCancelledActionsDoNotRun() {
        rig.start()
        // expires_at is in seconds. Setting it ten seconds in the past makes the action report
        // expired without running.
        val expired = rig.action("clipboard", p("text" to "late"),
            JSONObject().put("expires_at", System.currentTimeMillis() / 1000 - 10))
        val once = rig.action("clipboard", p("text" to "once"))
        rig.deliver()
        assertEquals("expired", rig.result(expired).getString("message"))
        assertTrue(rig.result(once).getBoolean("ok"))
        // Cancelled on the station before it is delivered.
        val cancelled = rig.action("clipboard", p("text" to "never"))
        station.admin("POST", "/admin/actions/$cancelled/cancel", "{}")
        // With again set, deliver() ignores the cursor and resends expired and once along with the
        // cancelled action.
        rig.deliver(again = true)   // the station sends everything once more, the cancel in the same batch
        rig.settle()
        val results = rig.await("results") { true }.map { it.getString("id") }
        // Only the first two results exist. Resending did not produce second results, and the
        // cancelled action posted none.
        assertEquals(listOf(expired, once), results)
        // The clipboard still holds once, so neither the repeat nor the cancelled action ran.
        assertEquals("once", ctx.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        // The cancel does not add a The automation stopped entry to the log.
        assertNull(Automations.log.firstOrNull { it.message == "The automation stopped" })
    }
}
