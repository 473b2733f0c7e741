/*
 * Runs a set of Android system watchers for screen, battery, headphones, Wi-Fi, Bluetooth and
 * shake, and turns their callbacks into JSON events passed to Automations.report. A caller passes
 * the wanted event types to update, which stops watchers no longer wanted and starts new ones.
 * Each running watcher is kept as a stop function keyed by its type, and the map of them is only
 * changed inside runnables posted to the main looper. The battery, Wi-Fi and headphones watchers
 * keep their last state in closure variables and use their first callbacks to prime it, so a
 * snapshot taken at registration is not reported as a change.
 */
package space.bradevex.companion.automation

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.content.ContextCompat
import org.json.JSONObject
import kotlin.math.sqrt

/**
 * Keeps the requested watchers running and reports their changes through [report].
 * Battery-level thresholds are re-read on every [update] without re-registering the receiver.
 */
class Watchers(private val context: Context) {

    /**
     * Serializes every change to active, and is also the callback handler for audio devices and
     * the accelerometer and the target of Wi-Fi callback posts.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Watcher type to the function that stops it; insertion order makes stopAll stop watchers in
     * the order they were started.
     */
    private val active = linkedMapOf<String, () -> Unit>()

    // Swapped as a whole list, never mutated in place.
    @Volatile
    private var batteryThresholds: List<Int> = emptyList()

    /**
     * Returns at once because the work is posted. For example, {"battery_level", "wifi"} becomes
     * the wanted set {"battery", "wifi"}.
     */
    fun update(types: Set<String>) = main.post {
        // "battery_level" and "charging" ride on the battery watcher.
        val wanted = types
            .map { if (it == "battery_level" || it == "charging") "battery" else it }
            .toSet()

        // Removing before invoking means a stop function that throws still leaves its type out of
        // the map.
        active.keys.subtract(wanted).forEach { active.remove(it)?.invoke() }
        // When start returns null, for an unknown type or a device without an accelerometer, the
        // type stays absent and the next update tries it again.
        for (type in wanted.subtract(active.keys)) {
            // A watcher that fails to start must not abort the whole batch.
            runCatching { start(type) }.getOrNull()?.let { active[type] = it }
        }
        // battery() reads thresholds only when it starts, so a watcher that is already running
        // picks up edited levels here.
        if (active.containsKey("battery")) batteryThresholds = thresholds()
    }

    fun stopAll() = main.post {
        // Each stop is wrapped so that one failure does not skip the rest before the map is
        // cleared.
        active.values.forEach { runCatching { it() } }
        active.clear()
    }

    /**
     * Returns the stop function of the started watcher, or null when nothing was started.
     */
    private fun start(type: String): (() -> Unit)? = when (type) {
        "screen" -> screen()
        "battery" -> battery()
        "headphones" -> headphones()
        "wifi" -> wifi()
        "bluetooth" -> bluetooth()
        "shake" -> shake()
        else -> null
    }

    private fun report(type: String, data: JSONObject) = Automations.report(context, type, data)

    /**
     * Registers a non-exported receiver and returns a stop function that ignores a failed
     * unregister; the trailing Unit gives the lambda a Unit result instead of runCatching's
     * Result.
     */
    private fun receiver(
        filter: IntentFilter,
        onReceive: (Intent) -> Unit,
    ): () -> Unit {
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) = onReceive(intent)
        }
        ContextCompat.registerReceiver(context, r, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        return {
            runCatching { context.unregisterReceiver(r) }
            Unit
        }
    }

    /**
     * Parses the "levels" strings as numbers truncated to whole percents: "20.7" gives 20, while
     * "150" and "abc" are dropped and duplicates are removed.
     */
    private fun thresholds(): List<Int> = Automations.strings(
        Automations.params("battery_level"),
        "levels",
    ).mapNotNull { it.toDoubleOrNull()?.toInt() }
        .filter { it in 0..100 }
        .distinct()

    private fun battery(): () -> Unit {
        // Last state lives in this closure, so every new start of the watcher begins unprimed.
        var lastLevel: Int? = null
        var lastCharging: Boolean? = null
        batteryThresholds = thresholds()
        return receiver(IntentFilter(Intent.ACTION_BATTERY_CHANGED)) { intent ->
            val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
            val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
            // For level 45 and scale 50 this gives 90; when either extra is missing, percent is
            // null and lastLevel keeps its previous value.
            val percent = if (level >= 0 && scale > 0) level * 100 / scale else null
            val sourceBits = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0)
            // Any nonzero plugged bit counts as charging, and the bits are passed on to name the
            // source.
            val charging = sourceBits != 0
            val prevLevel = lastLevel
            val prevCharging = lastCharging
            lastLevel = percent ?: lastLevel
            lastCharging = charging
            // The first broadcast after registering only records state, so nothing is reported
            // until a second one arrives.
            if (prevCharging == null) return@receiver // first sample is just state

            if (charging != prevCharging) report(
                "charging",
                JSONObject().put("charging", charging)
                    .put("source", if (charging) PhoneState.source(sourceBits) else ""),
            )
            // Reports only when a threshold is crossed or reached. With threshold 20, a drop from
            // 21 to 20 reports and a rise from 19 to 20 reports, but moving from 20 to 19 does
            // not, because the previous level sat exactly on the threshold.
            if (percent != null && prevLevel != null && percent != prevLevel &&
                batteryThresholds.any { t ->
                    (prevLevel > t && percent <= t) || (prevLevel < t && percent >= t)
                }
            ) {
                report(
                    "battery_level",
                    JSONObject().put("level", percent).put("charging", charging),
                )
            }
        }
    }

    /**
     * Passes [name] through [PhoneState.filtered] with the allow-list [list] and the "any"
     * flag from the parameters of [type].
     */
    private fun allowed(type: String, list: String, name: String?): String {
        // Reads the type's parameters on every call, so list and flag changes apply to the next
        // event.
        val params = Automations.params(type)
        return PhoneState.filtered(name, Automations.strings(params, list), params.optBoolean("any"))
    }

    private fun wifi(): () -> Unit {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // State below is only touched on the main thread.
        var wifiNetwork: Network? = null
        var lastSsid: String? = null

        var primed = false
        // The SSID is read on the callback thread while the state check is posted to the main
        // thread. The condition groups as network change OR (new non-null SSID), so a null SSID on
        // the same network never erases a known name.
        val changed: (Network, NetworkCapabilities) -> Unit = { network, caps ->
            val ssid = wifiName(caps)
            main.post {
                if (network != wifiNetwork || ssid != lastSsid && ssid != null) {
                    wifiNetwork = network
                    lastSsid = ssid
                    // Before primed is set, the state is still updated but no event is sent.
                    if (primed) report(
                        "wifi",
                        JSONObject().put("connected", true)
                            .put("ssid", allowed("wifi", "ssids", ssid)),
                    )
                }
            }
        }
        val lost: (Network) -> Unit = { network ->
            main.post {
                // Only the tracked network counts; the event carries its last known SSID. Unlike a
                // connect, a loss is reported even before priming.
                if (network == wifiNetwork) {
                    val ssid = lastSsid
                    wifiNetwork = null
                    lastSsid = null
                    report(
                        "wifi",
                        JSONObject().put("connected", false)
                            .put("ssid", allowed("wifi", "ssids", ssid)),
                    )
                }
            }
        }

        // Callbacks for an already-connected network arrive right after registering;
        // the first three seconds only prime state.
        val callback: ConnectivityManager.NetworkCallback = if (Build.VERSION.SDK_INT >= 31) {
            // On API 31 and above, WifiCallback31 builds the callback from the same two lambdas.
            WifiCallback31.make(changed, lost)
        } else {
            object : ConnectivityManager.NetworkCallback() {
                override fun onCapabilitiesChanged(n: Network, caps: NetworkCapabilities) =
                    changed(n, caps)

                override fun onLost(n: Network) = lost(n)
            }
        }
        cm.registerNetworkCallback(
            NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build(),
            callback,
        )
        // Three seconds after registering, later connection changes start producing events.
        main.postDelayed({ primed = true }, 3_000)
        return { runCatching { cm.unregisterNetworkCallback(callback) } }
    }

    private fun wifiName(capabilities: NetworkCapabilities?): String? {
        // On API 31 and above the name comes from the capabilities' transport info; below that,
        // the capabilities are ignored and the current WifiManager connection is used.
        val info = if (Build.VERSION.SDK_INT >= 31) {
            capabilities?.transportInfo as? WifiInfo
        } else {
            @Suppress("DEPRECATION")
            context.applicationContext
                .getSystemService(WifiManager::class.java)?.connectionInfo
        }
        return PhoneState.cleanSsid(info?.ssid)
    }

    /**
     * Reports every ACL connect and disconnect for any device, with no priming and no
     * deduplication.
     */
    private fun bluetooth(): () -> Unit {
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
            addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        }
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                // API 33 and above use the typed getParcelableExtra overload.
                val device = if (Build.VERSION.SDK_INT >= 33) intent.getParcelableExtra(
                    BluetoothDevice.EXTRA_DEVICE,
                    BluetoothDevice::class.java,
                ) else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                }
                // Reading the name may throw without the Bluetooth permission.
                val name =
                    runCatching { device?.name }.getOrNull()
                // Any action other than connected counts as a disconnect; the filter only lets the
                // two ACL actions through.
                val connected = intent.action == BluetoothDevice.ACTION_ACL_CONNECTED
                report(
                    "bluetooth",
                    JSONObject().put("connected", connected)
                        .put("name", allowed("bluetooth", "names", name)),
                )
            }
        }
        ContextCompat.registerReceiver(context, r, filter, ContextCompat.RECEIVER_EXPORTED)
        return {
            runCatching { context.unregisterReceiver(r) }
            Unit
        }
    }

    private fun headphones(): () -> Unit {
        val am = context.getSystemService(AudioManager::class.java)
        // Only these device types are watched; every other type is skipped in both callbacks.
        val classes = mapOf(
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES to "wired",
            AudioDeviceInfo.TYPE_WIRED_HEADSET to "wired",
            AudioDeviceInfo.TYPE_USB_HEADSET to "wired",
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP to "bluetooth",
            AudioDeviceInfo.TYPE_BLE_HEADSET to "bluetooth",
        )
        // The initial device snapshot must prime state, not notify.
        var primed = false
        // Device ids currently counted as present, used to ignore repeated adds and removals of
        // unknown devices.
        val present = mutableSetOf<Int>()
        val callback = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) = added.forEach {
                val kind = classes[it.type] ?: return@forEach
                // Input-only devices and ids that are already present are skipped.
                if (!it.isSink || !present.add(it.id)) return@forEach
                if (primed) report(
                    "headphones",
                    JSONObject().put("connected", true).put("kind", kind),
                )
            }

            override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) =
                removed.forEach {
                    val kind = classes[it.type] ?: return@forEach
                    // Devices recorded during priming are in present, so their later removal is
                    // still reported.
                    if (present.remove(it.id)) report(
                        "headphones",
                        JSONObject().put("connected", false).put("kind", kind),
                    )
                }
        }
        am.registerAudioDeviceCallback(callback, main)
        // Because this flag is set by a post on the same handler, callbacks queued ahead of it run
        // with primed false.
        main.post { primed = true }
        return { runCatching { am.unregisterAudioDeviceCallback(callback) } }
    }

    /**
     * Maps the three screen broadcasts to on, off and unlocked, and reports each one as it arrives
     * with no state kept.
     */
    private fun screen(): () -> Unit {
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
        }
        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                val state = when (intent.action) {
                    Intent.ACTION_SCREEN_ON -> "on"
                    Intent.ACTION_SCREEN_OFF -> "off"
                    Intent.ACTION_USER_PRESENT -> "unlocked"
                    else -> return
                }
                report("screen", JSONObject().put("state", state))
            }
        }
        ContextCompat.registerReceiver(context, r, filter, ContextCompat.RECEIVER_EXPORTED)
        return {
            runCatching { context.unregisterReceiver(r) }
            Unit
        }
    }

    private fun shake(): (() -> Unit)? {
        // Returning null here leaves shake out of the active map.
        val sensors = context.getSystemService(SensorManager::class.java) ?: return null
        val accel = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
            ?: return null

        // Three peaks of at least 2.3 g inside 1.2 s make a shake; at most one report
        // every three seconds.
        var peakCount = 0
        var firstPeak = 0L
        var lastPeak = 0L
        var lastReport = 0L
        val listener = object : SensorEventListener {
            override fun onAccuracyChanged(s: Sensor, accuracy: Int) = Unit
            override fun onSensorChanged(e: SensorEvent) {
                val x = e.values[0]
                val y = e.values[1]
                val z = e.values[2]
                // Acceleration magnitude in g; for example, the values (0, 0, 22.6) give about 2.3
                // g.
                val g = sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH
                if (g < 2.3f) return
                val now = SystemClock.elapsedRealtime()
                // A peak within 120 ms of the previous one is ignored, so one jolt spanning
                // several samples counts once.
                if (now - lastPeak < 120) return
                // When the window's first peak is older than 1.2 s, counting restarts, and this
                // peak becomes the first at count 1.
                if (now - firstPeak > 1_200) {
                    peakCount = 0
                    firstPeak = now
                }
                lastPeak = now
                // Peaks at 0, 300 and 600 ms report at 600. Within three seconds of a report, the
                // count keeps rising, and the next qualifying peak can report once the gap has
                // passed.
                if (++peakCount >= 3 && now - lastReport > 3_000) {
                    lastReport = now
                    peakCount = 0
                    report("shake", JSONObject())
                }
            }
        }
        // Events are delivered on the main handler, so the counters are only touched on the main
        // thread.
        sensors.registerListener(listener, accel, SensorManager.SENSOR_DELAY_UI, main)
        return { sensors.unregisterListener(listener) }
    }
}
