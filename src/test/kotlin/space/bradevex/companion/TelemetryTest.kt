/*
 * Tests the phone-state side of TelemetryService against the station stub: the posted battery,
 * charging, temperature and calendar fields, the immediate posts on plug and unplug, and which
 * boot broadcasts start the service. Battery state is faked with sticky ACTION_BATTERY_CHANGED
 * broadcasts, and calendar rows come from FakeCalendar registered under the calendar authority.
 * Posts are read back from the station's /admin/phone list. syncing() signs in and turns on
 * phone-state syncing, with notifications and automations off.
 */
package space.bradevex.companion

import android.Manifest
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.BatteryManager
import android.os.Looper
import android.provider.CalendarContract
import androidx.test.core.app.ApplicationProvider
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The phone-state job: TelemetryService's posts, plug/unplug, and the start at boot. */
@RunWith(RobolectricTestRunner::class)
class TelemetryTest {
    @get:Rule val station = Station()
    private val ctx: Application = ApplicationProvider.getApplicationContext()

    /**
     * Level 37 of a scale of 100, and temperature 253 in tenths of a degree, which the test
     * expects as 25.3 °C. The broadcast is sticky, so a receiver registered later still gets this
     * state.
     */
    private fun battery(plugged: Int) = ctx.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 37)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, 253),
    )

    /**
     * Waits until the station has logged at least n posts, then returns the list.
     */
    private fun posts(n: Int) = until({ station.get("/admin/phone").getJSONArray("phone") }) { it.length() >= n }

    /**
     * Gives null when index i is out of range, so a caller can test the last post before any
     * exists.
     */
    private fun charging(a: JSONArray, i: Int) = a.optJSONObject(i)?.getJSONObject("body")?.getBoolean("charging")

    private fun syncing() = station.signIn(ctx).also {
        Prefs(ctx).apply { enabled = true; receiveNotifications = false; automations = false }
    }

    /** Two calendars' events in a real SQLite table, queried as the calendar provider would. */
    class FakeCalendar : ContentProvider() {
        /**
         * An in-memory database (create(null)), built on the first query.
         */
        private val db by lazy {
            SQLiteDatabase.create(null).apply {
                execSQL("create table calendars(_id integer, account_name text, visible integer)")
                // end is quoted because it is an SQL keyword.
                execSQL("create table instances(title text, eventLocation text, description text, begin integer, \"end\" integer, allDay integer, calendar_id integer)")
                execSQL("insert into calendars values (1, 'me@home', 1), (2, 'me@work', 1)")
                val soon = System.currentTimeMillis() + 3_600_000
                // Dentist, on calendar 1, starts an hour from now and lasts 30 minutes, with
                // spaces around its description. Standup, on calendar 2, ends an hour from now.
                execSQL("insert into instances values (?, 'Main St', ' Bring card ', ?, ?, 0, 1), ('Standup', null, null, ?, ?, 0, 2)",
                    arrayOf<Any>("Dentist", soon, soon + 1_800_000, soon - 600_000, soon))
            }
        }
        /**
         * The URI's first path segment names the table, so instances and calendars URIs map onto
         * the tables above.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            db.query(uri.pathSegments[0], p, s, a, null, null, o)
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test fun servicePostsPhoneStateWithCalendarLeavingOutExcludedAccounts() {
        syncing()
        // me@work is excluded, so Standup on calendar 2 must not be sent.
        Prefs(ctx).apply { sendCalendar = true; calendarExcluded = setOf("me@work") }
        Robolectric.setupContentProvider(FakeCalendar::class.java, CalendarContract.AUTHORITY)
        shadowOf(ctx).grantPermissions(Manifest.permission.READ_CALENDAR)
        battery(BatteryManager.BATTERY_PLUGGED_AC)
        val service = Robolectric.buildService(TelemetryService::class.java).create().startCommand(0, 1)
        posts(1)
        val phone = station.get("/admin/phone").getJSONObject("current")
        assertEquals(37, phone.getInt("battery"))
        assertTrue(phone.getBoolean("charging"))
        assertEquals(25.3, phone.getDouble("temperature_c"), 0.01)
        val cal = phone.getJSONArray("calendar")
        // Only the Dentist event remains once the work calendar is left out.
        assertEquals(1, cal.length())
        assertEquals("Dentist", cal.getJSONObject(0).getString("title"))
        // The description arrives with its spaces trimmed.
        assertEquals("Bring card", cal.getJSONObject(0).getString("description"))
        service.destroy()
    }

    @Test fun plugAndUnplugPostAtOnce() {
        syncing()
        // Starts unplugged (0).
        battery(0)
        val service = Robolectric.buildService(TelemetryService::class.java).create().startCommand(0, 1)
        posts(1)
        // The heartbeat waits a minute, so these posts come from the plug and unplug themselves.
        battery(BatteryManager.BATTERY_PLUGGED_USB)
        // Waits until the newest post reports charging.
        val plugged = until({ station.get("/admin/phone").getJSONArray("phone") }) { charging(it, it.length() - 1) == true }
        assertEquals(true, charging(plugged, plugged.length() - 1))
        battery(0)
        val n = plugged.length()
        // Waits for a post beyond the plugged one whose charging is false.
        until({ station.get("/admin/phone").getJSONArray("phone") }) { it.length() > n && charging(it, it.length() - 1) == false }
            .let { assertEquals(false, charging(it, it.length() - 1)) }
        service.destroy()
    }

    @Test fun bootStartsTheServiceOnlyWhenNeeded() {
        // With nobody signed in, the boot broadcast must start nothing.
        Prefs(ctx).automations = false
        BootReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertNull(shadowOf(ctx).nextStartedService)
        station.signIn(ctx)
        // Once signed in, a package-replaced broadcast to the same receiver starts
        // TelemetryService.
        BootReceiver().onReceive(ctx, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertEquals(TelemetryService::class.java.name, shadowOf(ctx).nextStartedService.component?.className)
    }
}
