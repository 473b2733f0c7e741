/*
 * Tests the update check against app versions published on the station stub. publish() uploads
 * fixed bytes as version code code with version name 0.code. notices() counts active notifications
 * titled Bradevex 0.*. The first two tests call backgroundCheck directly to check the notify-once
 * and cadence rules. The last two press the Update button on MainActivity through Compose and read
 * the download's outcome through settled().
 */
package space.bradevex.companion

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** App updates published on the station: the background check and the Update button's download. */
@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    @get:Rule val station = Station()
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx: Application = ApplicationProvider.getApplicationContext()
    private val nm = ctx.getSystemService(NotificationManager::class.java)
    /**
     * The uploaded payload. The installer test compares the file it receives with these bytes,
     * byte for byte.
     */
    private val apk = "not really an APK".toByteArray()

    @Before fun signIn() {
        station.signIn(ctx)
        // FileProvider keeps its roots per authority in a static map that outlives each test's data dir.
        FileProvider::class.java.getDeclaredField("sCache").run { isAccessible = true; (get(null) as HashMap<*, *>).clear() }
    }

    /**
     * For example, publish(16) posts version_code=16 and version_name=0.16.
     */
    private fun publish(code: Int) = station.admin("POST", "/admin/app?version_code=$code&version_name=0.$code", String(apk), "application/octet-stream")

    /**
     * Matches by the Bradevex 0. prefix, which every version name from publish() produces.
     */
    private fun notices() = nm.activeNotifications.count { it.notification.extras.getCharSequence("android.title")?.startsWith("Bradevex 0.") == true }

    /**
     * Waits at most 20 seconds, checking every 50 ms, while the phase is Downloading. It then
     * drains the main looper so posted work has run before the phase is returned.
     */
    private fun settled(): Updater.Phase {
        val end = System.currentTimeMillis() + 20_000
        while (Updater.phase == Updater.Phase.Downloading && System.currentTimeMillis() < end) Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
        return Updater.phase
    }

    /**
     * Version 16 is notified once. After lastUpdateCheck is reset to 0, the next check runs, but
     * 16 is already recorded. Version 17 gets no notice, because a check has just happened. So
     * after cancelAll no notices remain, and notifiedUpdate stays 16.
     */
    @Test fun newerVersionNotifiesOncePerVersionAndNotWithinTheCadence() {
        publish(16)
        Updater.backgroundCheck(ctx)
        assertEquals(1, notices())
        nm.cancelAll()
        // The cadence has passed, but 16 was notified already.
        Prefs(ctx).lastUpdateCheck = 0
        Updater.backgroundCheck(ctx)
        // 17 is out, but the last check was just now.
        publish(17)
        Updater.backgroundCheck(ctx)
        assertEquals(0, notices())
        assertEquals(16, Prefs(ctx).notifiedUpdate)
    }

    /**
     * A version equal to the running VERSION_CODE is not newer, so nothing is shown and
     * notifiedUpdate keeps its 0.
     */
    @Test fun sameVersionNotifiesNothing() {
        publish(BuildConfig.VERSION_CODE)
        Updater.backgroundCheck(ctx)
        assertEquals(0, notices())
        assertEquals(0, Prefs(ctx).notifiedUpdate)
    }

    /**
     * Waits up to 10 seconds for a node with the label to exist before clicking, so pressing a
     * button that is not yet on screen does not fail at once.
     */
    private fun press(label: String) {
        compose.waitUntil(10_000) { compose.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(label).performClick()
    }

    @Test fun updateButtonDownloadsTheApkAndStartsTheInstaller() {
        publish(16)
        Updater.backgroundCheck(ctx)
        ActivityScenario.launch(MainActivity::class.java)
        press("Update")
        // After a successful download the phase goes back to Available.
        assertEquals(Updater.Phase.Available, settled())
        // Other activities may have started first, so started intents are taken in order until an
        // ACTION_VIEW one turns up.
        val install = generateSequence { shadowOf(ctx).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer must be granted read access to the content URI it is handed.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertEquals("space.bradevex.companion.files", install.data!!.authority)
        assertArrayEquals(apk, ctx.contentResolver.openInputStream(install.data!!)!!.readBytes())
    }

    @Test fun failedDownloadReadsTryAgainAndRetries() {
        publish(16)
        Updater.backgroundCheck(ctx)
        // Pointing at port 1 on loopback makes the download fail, so the phase ends as Failed.
        Prefs(ctx).apiUrl = "http://127.0.0.1:1"
        ActivityScenario.launch(MainActivity::class.java)
        press("Update")
        assertTrue(settled() is Updater.Phase.Failed)
        // The real URL is restored before Try again, so the retry downloads and returns to
        // Available.
        Prefs(ctx).apiUrl = station.url
        press("Try again")
        assertEquals(Updater.Phase.Available, settled())
    }
}
