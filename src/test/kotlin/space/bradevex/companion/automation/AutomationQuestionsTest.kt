/*
 * Tests question actions. Each one shows a notification card tagged auto-ask:<id> and reports the
 * answer as that action's result. ask() queues a question and delivers it at once. The card is
 * then answered through its buttons, its RemoteInput reply field, its delete intent, or its expiry
 * time. The last test answers from a second device through the station's results endpoint. It
 * checks that the phone closes the card, or refuses a tap that comes too late.
 */
package space.bradevex.companion.automation

import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import space.bradevex.companion.Station

/** Questions: the card, answers by button or reply, dismiss, expiry, and answers from another device. */
@RunWith(RobolectricTestRunner::class)
class AutomationQuestionsTest {
    @get:Rule val station = Station()
    private val rig = AutomationRig(station)
    private val ctx = rig.ctx

    @After fun tearDown() = rig.finish()

    /**
     * Null once the card is gone, which the tests use to confirm that it closed.
     */
    private fun card(id: String): Notification? = ctx.getSystemService(NotificationManager::class.java)
        .activeNotifications.firstOrNull { it.tag == "auto-ask:$id" }?.notification

    /**
     * When to is null, the rig's own default recipient, this phone alone, is used.
     */
    private fun ask(type: String, params: JSONObject, extra: JSONObject = JSONObject(), to: List<String>? = null): String =
        (if (to == null) rig.action(type, params, extra) else rig.action(type, params, extra, to)).also { rig.deliver() }

    /**
     * Puts text under Questions.REPLY_KEY in a fill-in intent and sends the first reply-capable
     * action with it, the way a typed reply is delivered.
     */
    private fun reply(id: String, text: String) {
        val answer = card(id)!!.actions.first { it.remoteInputs != null }
        val fill = Intent()
        RemoteInput.addResultsToIntent(answer.remoteInputs, fill, Bundle().apply { putCharSequence(Questions.REPLY_KEY, text) })
        answer.actionIntent.send(ctx, 0, fill)
        rig.idle()
    }

    @Test fun aButtonAnswersTheQuestion() {
        rig.start()
        val id = ask("ask", JSONObject().put("title", "Lights?").put("choices", JSONArray(listOf("On", "Off"))))
        val n = card(id)!!
        // Choices become the card's buttons, in order.
        assertEquals(listOf("On", "Off"), n.actions.map { it.title.toString() })
        // Tapping the second button reports choice Off with index 1, counting from zero, and
        // removes the card.
        n.actions[1].actionIntent.send()
        val r = rig.result(id)
        assertEquals("Off", r.getJSONObject("outputs").getString("choice"))
        assertEquals(1, r.getJSONObject("outputs").getInt("index"))
        assertNull(card(id))
    }

    @Test fun theReplyFieldAnswersTextAndNumbers() {
        rig.start()
        val text = ask("ask_text", JSONObject().put("title", "Where are you?"))
        // Surrounding spaces are trimmed from the reply before it is reported.
        reply(text, "  On my way ")
        assertEquals("On my way", rig.result(text).getJSONObject("outputs").getString("text"))

        val number = ask("ask_number", JSONObject().put("title", "How many?").put("min", 1).put("max", 10))
        // many is not a number, so no result is sent. The card stays open and shows the error as
        // its text.
        reply(number, "many")
        assertEquals("That isn't a number", card(number)!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // A comma decimal is accepted: 3,5 becomes 3.5, which lies within min 1 and max 10.
        reply(number, "3,5")
        assertEquals(3.5, rig.result(number).getJSONObject("outputs").getDouble("number"), 0.0)
    }

    @Test fun aDismissedOrExpiredQuestionIsReported() {
        rig.start()
        val dismissed = ask("ask", JSONObject().put("title", "Coffee?"))
        // Swiping the card away fires its delete intent, which reports dismissed with ok false.
        card(dismissed)!!.deleteIntent.send()
        // Expires 30 seconds from now. Idling the looper for 31 seconds passes that time and
        // closes the card.
        val expiring = ask("ask", JSONObject().put("title", "Tea?"),
            JSONObject().put("expires_at", System.currentTimeMillis() / 1000 + 30))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        val r1 = rig.result(dismissed)
        assertEquals("dismissed", r1.getString("message"))
        assertFalse(r1.getBoolean("ok"))
        assertEquals("expired", rig.result(expiring).getString("message"))
        assertNull(card(expiring))
    }

    @Test fun anAnswerFromAnotherDeviceClosesTheQuestionOrRefusesALateOne() {
        rig.start()
        val tablet = station.device("Tablet")
        fun answerOnTablet(id: String) {
            val c = URL(station.url + "/automations/results").openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.doOutput = true
            c.setRequestProperty("Authorization", "Bearer " + tablet.getString("access_token"))
            c.setRequestProperty("Content-Type", "application/json")
            c.outputStream.use { it.write(JSONObject().put("id", id).put("ok", true).toString().toByteArray()) }
            assertEquals(200, c.responseCode)
        }
        // Both devices receive the question, so the tablet may answer it first.
        val both = listOf(rig.phone, tablet.getString("id"))
        val first = ask("ask", JSONObject().put("title", "Door?"), to = both)
        answerOnTablet(first)
        rig.deliver()   // the station's action_cancel, answered_elsewhere
        assertNull(card(first))
        // The phone's log names the device that answered.
        assertEquals("Answered on Tablet", Automations.log.first().message)

        val late = ask("ask", JSONObject().put("title", "Window?"), to = both)
        answerOnTablet(late)
        card(late)!!.actions[0].actionIntent.send()   // tapped before the cancel arrived
        rig.idle()
        // Lets the worker post the refused answer, then idles so its log entry and toast are
        // shown.
        rig.settle()
        rig.idle()
        assertEquals("Already answered on Tablet", Automations.log.first().message)
        assertEquals("Already answered on Tablet", ShadowToast.getTextOfLatestToast())
        // The refused answer does not stay queued in the outbox.
        assertFalse(Automations.hasOutbox(ctx))
    }
}
