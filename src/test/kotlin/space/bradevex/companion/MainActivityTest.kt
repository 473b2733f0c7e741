/*
 * Drives MainActivity through its Compose semantics against a live station stub: signing in from
 * the form, refusing an empty or rejected token, starting the sync service, and the send card's
 * clipboard, ring and stop buttons. Each test either fills the sign-in form or seeds Prefs with
 * station.signIn first, then launches the activity. Results are checked on screen with waitFor,
 * and behind the screen through Prefs, Robolectric's record of started services or the station's
 * admin event log.
 */
package space.bradevex.companion

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * As a per-test rule, the stub is started fresh for each test, so devices and events made in
     * one test never reach another.
     */
    @get:Rule val station = Station()
    /**
     * An empty rule: ActivityScenario launches the activity, and this rule only finds the Compose
     * content it shows.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Polls the semantics tree for up to 15 s until some node's text contains the given text.
     * Substring matching lets a status be found inside a longer line. On timeout waitUntil throws,
     * which fails the test.
     */
    private fun waitFor(text: String) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Replacing rather than appending means whatever the fields held before does not matter, and
     * the URL field always gets the stub's address.
     */
    private fun signInWith(token: String) {
        compose.onNodeWithText("Station URL").performTextReplacement(station.url)
        compose.onNodeWithText("Device token").performTextReplacement(token)
        compose.onNodeWithText("Sign in").performClick()
    }

    @Test fun signInWithTheStationsTokenReachesTheMainScreen() {
        val phone = station.device("Pixel")
        ActivityScenario.launch(MainActivity::class.java)
        signInWith(phone.getString("refresh_token"))
        waitFor("Start syncing")
        val prefs = Prefs(app)
        assertEquals(station.url, prefs.apiUrl)
        assertEquals(phone.getString("refresh_token"), prefs.refreshToken)
        assert(prefs.accessToken.isNotBlank())
    }

    @Test fun emptyFieldAndRefusedTokenLeaveTheUserSignedOut() {
        ActivityScenario.launch(MainActivity::class.java)
        signInWith("")
        waitFor("Enter the station URL and the device token.")
        // The token field still holds the empty string from the first attempt, so appending leaves
        // exactly "not-a-token" there, with the URL still filled in.
        compose.onNodeWithText("Device token").performTextInput("not-a-token")
        compose.onNodeWithText("Sign in").performClick()
        waitFor("The station refused this token.")
        // Neither the empty attempt nor the refused one may leave the app signed in.
        assertFalse(Prefs(app).signedIn)
    }

    @Test fun startSyncingStartsTheService() {
        station.signIn(app)
        Prefs(app).receiveNotifications = false   // so only syncing needs the service
        ActivityScenario.launch(MainActivity::class.java)
        // Nothing has been started before the click, so a service found afterwards must come from
        // the button.
        assertNull(shadowOf(app).nextStartedService)
        compose.onNodeWithText("Start syncing").performClick()
        waitFor("Stop syncing")
        // nextStartedService takes the next intent from Robolectric's queue of started services,
        // so this checks the first one started since launch.
        assertEquals(TelemetryService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assert(Prefs(app).enabled)
    }

    @Test fun sendCardSendsTheClipboardAndRingsAndStopsThePreselectedDevice() {
        station.signIn(app)
        val laptop = station.device("Laptop", "desktop").getString("id")
        val tablet = station.device("Tablet").getString("id")
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", "hello there"))
        // EXTRA_DEVICE preselects the laptop, so the card's buttons act on it without anyone
        // tapping its name.
        ActivityScenario.launch<MainActivity>(
            Intent(app, MainActivity::class.java).putExtra(ShareTargets.EXTRA_DEVICE, laptop),
        )
        waitFor("Laptop")
        compose.onNodeWithText("Send clipboard").performScrollTo().performClick()
        waitFor("Sent to Laptop")
        compose.onNodeWithText("Ring").performScrollTo().performClick()
        waitFor("✓ Ringing Laptop")
        // Stop belongs to the device that was rung, not to whichever is picked.
        compose.onNodeWithText("Tablet").performScrollTo().performClick()
        // With Tablet picked, the button reads Ring again.
        compose.onNodeWithText("Ring").assertExists()
        // Picking Laptop again brings back its Stop button.
        compose.onNodeWithText("Laptop").performScrollTo().performClick()
        compose.onNodeWithText("Stop").performScrollTo().performClick()
        waitFor("✓ Stopped ringing Laptop")
        // Gathers the events the station logged for one device and keeps only those whose event is
        // "send".
        fun sends(device: String) = station.get("/admin/events?device=$device").getJSONArray("events").let { e ->
            (0 until e.length()).map { e.getJSONObject(it) }.filter { it.getString("event") == "send" }
        }
        // Order matters: clipboard, then ring, then ring_stop. optString gives "" where an event
        // carries no text, as the two ring events do here.
        assertEquals(listOf("clipboard" to "hello there", "ring" to "", "ring_stop" to ""), sends(laptop).map { it.getString("kind") to it.optString("text") })
        // The tablet was picked, but nothing was sent to it.
        assertEquals(emptyList<Any>(), sends(tablet))
    }
}
