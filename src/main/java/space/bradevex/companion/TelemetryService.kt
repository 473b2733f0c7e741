/*
 * Runs as a foreground service that posts the phone's battery state as JSON to the API, optionally
 * with temperature, battery-saver mode and upcoming calendar events. A daemon heartbeat thread
 * calls push once a minute and also runs update checks, share-target refreshes and automation
 * work. A battery broadcast receiver pushes at once whenever the plugged state flips.
 * onStartCommand reads Prefs to decide whether the service keeps running and whether the
 * notification poller and automations run. The running flag, shared with onDestroy, stops the
 * heartbeat loop at its next check after a sleep.
 */
package space.bradevex.companion

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.provider.CalendarContract
import android.provider.Settings

import androidx.core.content.ContextCompat

import kotlin.concurrent.thread

import org.json.JSONArray
import org.json.JSONObject

import space.bradevex.companion.automation.Automations

/**
 * Pushes battery/charging state to the Bradevex API every minute, and reacts
 * instantly to charge plug/unplug events. Runs as a foreground service.
 */
class TelemetryService : Service() {
    private lateinit var prefs: Prefs
    private lateinit var poller: NotificationPoller
    private val channelId = "bradevex.telemetry"
    private val heartbeatMs = 60_000L
    /**
     * Written on the main thread in onDestroy and read by the heartbeat thread, so it must be
     * volatile for the loop to see the change.
     */
    @Volatile private var running = false
    /**
     * Null until the first broadcast, so the battery broadcast delivered on registration always
     * counts as a change and triggers one push.
     */
    private var lastCharging: Boolean? = null

    private val batteryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Only the plugged extra is compared, so level or temperature changes carried by the
            // same broadcast never trigger an extra push.
            val charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
            if (charging != lastCharging) {
                lastCharging = charging
                // Off the main thread, where the network call would fail.
                thread(isDaemon = true) { push() }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Prefs must exist before startHeartbeat, because push reads them on the new thread right
        // away.
        prefs = Prefs(this)
        poller = NotificationPoller(applicationContext)
        createChannel()
        // The channel has to exist before this notification is posted, hence createChannel first.
        startForeground(1, notification())
        registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        startHeartbeat()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Reposted on every start command with the same id 1, so the text reflects the current
        // prefs flags.
        startForeground(1, notification())
        // START_NOT_STICKY tells the system not to recreate a service that has nothing to do.
        if (!needed(prefs)) { stopSelf(); return START_NOT_STICKY }
        // Poll whenever notification capture or automations need it.
        if (prefs.receiveNotifications || prefs.automations) poller.start() else poller.stop()
        // Runs on every start command, whether the poller was just started or stopped.
        poller.refreshKinds()
        if (prefs.automations) Automations.start(this) else Automations.stop(this)
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        poller.stop()
        Automations.stop(this)
        // unregisterReceiver throws if the receiver isn't registered, so failure is swallowed
        // here.
        runCatching { unregisterReceiver(batteryReceiver) }
        super.onDestroy()
    }

    private fun startHeartbeat() {
        // Guards against starting a second heartbeat thread while one is running.
        if (running) return
        running = true
        thread(isDaemon = true) {
            // Counts completed loops; tick 0 is skipped below, so settingsChanged fires on ticks
            // 5, 10, 15 and so on, about every five minutes.
            var tick = 0
            while (running) {
                push()
                runCatching { Updater.backgroundCheck(this) }
                runCatching { ShareTargets.refresh(this, ifStale = true) }
                // Flush the automation outbox; every fifth tick, tell automations
                // the settings may have changed.
                if (prefs.automations && Automations.hasOutbox(this)) Automations.background { Automations.flush(this) }
                if (prefs.automations && tick > 0 && tick % 5 == 0) runCatching { Automations.settingsChanged(this) }
                tick++
                Thread.sleep(heartbeatMs)
            }
        }
    }

    /** The user-set device name, falling back to the model. */
    private fun deviceLabel(): String =
        runCatching { Settings.Global.getString(contentResolver, Settings.Global.DEVICE_NAME) }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: Build.MODEL

    /**
     * Up to 25 events from now through the next three days, leaving out the
     * excluded calendars.
     */
    private fun readCalendar(): JSONArray {
        // Without calendar permission the result is an empty array rather than an error.
        val arr = JSONArray()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR)
            != PackageManager.PERMISSION_GRANTED
        ) return arr

        try {
            val start = System.currentTimeMillis()
            // The Instances URI takes begin and end times as path segments; here that is now
            // through now plus 259,200,000 ms.
            val uri = CalendarContract.Instances.CONTENT_URI.buildUpon()
                .also { b ->
                    ContentUris.appendId(b, start)
                    ContentUris.appendId(b, start + 3 * 24 * 60 * 60 * 1000L)
                }.build()

            val projection = arrayOf(
                CalendarContract.Instances.TITLE,
                CalendarContract.Instances.EVENT_LOCATION,
                CalendarContract.Instances.DESCRIPTION,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END,
                CalendarContract.Instances.ALL_DAY,
            )

            // Leave the excluded calendars out at the source so they never enter
            // the payload.
            val excluded = Calendars.idsFor(this, prefs.calendarExcluded)
            // An empty exclusion set gives a null selection, so every calendar is read; ids 3 and
            // 7 would give "calendar_id NOT IN (3,7)".
            val where = if (excluded.isEmpty()) null
                else "${CalendarContract.Instances.CALENDAR_ID} NOT IN " +
                    "(${excluded.joinToString(",")})"

            // Ascending by start time, so the 25-row cap keeps the earliest events.
            contentResolver.query(uri, projection, where, null,
                "${CalendarContract.Instances.BEGIN} ASC")?.use { c ->
                val iTitle = c.getColumnIndexOrThrow(CalendarContract.Instances.TITLE)
                val iLoc = c.getColumnIndexOrThrow(CalendarContract.Instances.EVENT_LOCATION)
                val iDesc = c.getColumnIndexOrThrow(CalendarContract.Instances.DESCRIPTION)
                val iBegin = c.getColumnIndexOrThrow(CalendarContract.Instances.BEGIN)
                val iEnd = c.getColumnIndexOrThrow(CalendarContract.Instances.END)
                val iAll = c.getColumnIndexOrThrow(CalendarContract.Instances.ALL_DAY)
                var count = 0
                while (c.moveToNext() && count < 25) {
                    arr.put(
                        JSONObject().apply {
                            put("title", c.getString(iTitle) ?: "(no title)")
                            // A null location removes the key, since org.json's put with a null
                            // value drops the mapping.
                            put("location", c.getString(iLoc))
                            // Optional; trimmed and capped at 400 characters.
                            c.getString(iDesc)?.trim()?.takeIf { it.isNotEmpty() }?.let { desc ->
                                put("description",
                                    if (desc.length > 400) desc.take(399).trimEnd() + "…" else desc)
                            }
                            put("start_ms", c.getLong(iBegin))
                            put("end_ms", c.getLong(iEnd))
                            // ALL_DAY is stored as an integer, 1 meaning all-day.
                            put("all_day", c.getInt(iAll) == 1)
                        }
                    )
                    count++
                }
            }
        } catch (_: Exception) {
            // Calendar unreadable; send whatever was collected.
        }
        return arr
    }

    private fun push() {
        // With syncing off nothing is sent, including pushes from the battery receiver.
        if (!prefs.enabled) return
        // A null receiver just returns the current sticky battery intent without registering
        // anything.
        val battery = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?: return
        val bm = getSystemService(BATTERY_SERVICE) as BatteryManager
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager

        // Percent from the broadcast extras.
        val level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Integer division truncates: level 45 on scale 50 gives 90, and level 1 on scale 3 gives
        // 33.
        val percent: Int? = if (level >= 0 && scale > 0) (level * 100 / scale) else null

        // Current in mA: the manager reports µA, or Int.MIN_VALUE when unsupported.
        val currentUa = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
        // Integer division truncates, so 1,234,567 µA becomes 1234 mA.
        val chargingMa: Int? = if (currentUa == Int.MIN_VALUE) null else currentUa / 1000

        val plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
        val status = battery.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // Broader than the receiver's test: a full or charging status counts even if the plugged
        // extra is 0.
        val charging = status == BatteryManager.BATTERY_STATUS_CHARGING
            || status == BatteryManager.BATTERY_STATUS_FULL
            || plugged != 0

        val json = JSONObject().apply {
            put("label", deviceLabel())
            percent?.let { put("battery", it) }
            put("charging", charging)
            chargingMa?.let { put("charging_ma", it) }
            // Battery temperature, in °C (the broadcast reports tenths of a degree).
            if (prefs.sendTemperature) {
                val tenthsC = battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)
                // A reading of 312 becomes 31.2.
                if (tenthsC != Int.MIN_VALUE) put("temperature_c", tenthsC / 10.0)
            }
            if (prefs.sendBatterySaver) put("battery_saver", pm.isPowerSaveMode)
            if (prefs.sendCalendar) put("calendar", readCalendar())
        }

        // A 401 means the access token was rejected: mint a fresh one from the
        // refresh token and retry once.
        when (Api.postPhone(prefs.apiUrl, prefs.accessToken, json.toString())) {
            // Only a 401 is acted on; other results, including the retry's, are ignored. A null
            // from refresh leaves the stored token unchanged.
            401 -> if (prefs.refreshToken.isNotBlank()) {
                Api.refresh(prefs.apiUrl, prefs.refreshToken)?.let { fresh ->
                    prefs.accessToken = fresh
                    Api.postPhone(prefs.apiUrl, fresh, json.toString())
                }
            }
        }
    }

    private fun createChannel() {
        // Creating a channel with an existing id doesn't duplicate it, so this is harmless on
        // every onCreate.
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(channelId, "Bradevex", NotificationManager.IMPORTANCE_LOW)
        )
    }

    private fun notification(): Notification {
        val parts = listOf(
            "Syncing phone status".takeIf { prefs.enabled },
            "Receiving notifications".takeIf { prefs.receiveNotifications },
            "Automations".takeIf { prefs.automations },
        )
        // With syncing and automations on the text is "Syncing phone status · Automations"; with
        // all three off it falls back to "Bradevex".
        val text = parts.filterNotNull().joinToString(" · ").ifEmpty { "Bradevex" }
        return Notification.Builder(this, channelId)
            .setContentTitle("Bradevex")
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_menu_info_details)
            .build()
    }

    /**
     * needed is shared by onStartCommand and any caller that wants to check prefs before starting
     * the service, with no instance required.
     */
    companion object {
        // Start the service only when there's something for it to do.
        fun needed(prefs: Prefs): Boolean =
            prefs.signedIn && (prefs.enabled || prefs.receiveNotifications || prefs.automations)
    }

    /**
     * Returns null, so the service can't be bound, only started.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
