package space.bradevex.companion.automation

import android.app.KeyguardManager
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import space.bradevex.companion.Updater

/**
 * Live phone-side signals (battery, wifi, bluetooth, audio, screen).
 * Bluetooth/Location reads are gated on their runtime permission so a
 * denial yields neutral state.
 */
object PhoneState {

    class Battery(val level: Int?, val charging: Boolean, val source: String)

    /** Sticky broadcast (null receiver) is unprotected and always safe to read. */
    fun battery(c: Context): Battery {
        val intent = c.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val suppliedLevel = intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val suppliedMax = intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        val plugged = intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
        /**
         * A missing extra or a non-positive scale gives null. Integer division truncates: level 45
         * of scale 50 gives 90, and 2 of 3 gives 66.
         */
        val percent = if (suppliedLevel < 0 || suppliedMax <= 0) null else (suppliedLevel * 100) / suppliedMax
        return Battery(percent, plugged != 0, source(plugged))
    }

    /**
     * Only an exact single value maps; 0 (unplugged) or any other value gives "".
     */
    fun source(plugged: Int): String = when (plugged) {
        BatteryManager.BATTERY_PLUGGED_AC -> "ac"
        BatteryManager.BATTERY_PLUGGED_USB -> "usb"
        BatteryManager.BATTERY_PLUGGED_WIRELESS -> "wireless"
        else -> ""
    }

    /** True when any network has Wi-Fi transport; false on any error. */
    fun wifiConnected(c: Context): Boolean = runCatching {
        val cm = c.getSystemService(ConnectivityManager::class.java)
        cm.allNetworks.any { network ->
            cm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
    }.getOrDefault(false)

    /**
     * Current Wi-Fi SSID, or null when it can't be known right now
     * (location not granted, Wi-Fi not connected, or the read failed).
     */
    fun wifiName(c: Context): String? {
        if (!Features.granted(c, Need.Location) || !wifiConnected(c)) return null
        val raw = runCatching {
            c.applicationContext.getSystemService(WifiManager::class.java)
                .connectionInfo?.ssid
        }.getOrNull() ?: return null
        return cleanSsid(raw)
    }

    /** SSID unwrap + placeholder drop. Framework returns "\"MyNet\"" quoted;
     *  unknown returns the literal "<unknown ssid>" — both must become null. */
    fun cleanSsid(raw: String?): String? {
        // Quotes are stripped only when both ends carry one.
        val s = raw?.removeSurrounding("\"")
        return when {
            s.isNullOrBlank() -> null
            s == WifiManager.UNKNOWN_SSID -> null
            s == "<unknown ssid>" -> null
            else -> s
        }
    }

    /** Returns the name when any name is allowed or it matches an allowed one (case-insensitive), else "". */
    fun filtered(name: String?, allowed: List<String>, any: Boolean): String =
        if (name.isNullOrBlank()) "" else if (any) name else if (allowed.any { it.equals(name, true) }) name else ""

    /**
     * Paired (bonded) Bluetooth devices by name — passive, no scan. Gated
     * on the Bluetooth permission. Any framework refusal (no adapter / permission denial)
     * yields an empty list rather than an exception.
     */
    fun pairedBluetooth(c: Context): List<String> {
        if (!Features.granted(c, Need.Bluetooth)) return emptyList()
        return runCatching {
            c.getSystemService(BluetoothManager::class.java)?.adapter?.bondedDevices
                ?.mapNotNull { it.name?.takeIf(String::isNotBlank) }
                ?.distinct()
                ?.sorted()
                .orEmpty()
        }.getOrDefault(emptyList())
    }

    /**
     * Bluetooth devices CURRENTLY connected, by name — one round trip to the A2DP
     * and HEADSET profile proxies (the bonded list only says "paired"). Gated and
     * defensive like pairedBluetooth. The proxies resolve asynchronously, so the
     * lookup waits briefly and returns whatever arrived.
     */
    fun connectedBluetooth(c: Context): List<String> {
        if (!Features.granted(c, Need.Bluetooth)) return emptyList()
        val adapter = c.getSystemService(BluetoothManager::class.java)?.adapter ?: return emptyList()
        if (!adapter.isEnabled) return emptyList()
        val found = linkedSetOf<String>()
        val profiles = listOf(BluetoothProfile.A2DP, BluetoothProfile.HEADSET)
        // One count per profile, so the wait ends as soon as every proxy has either answered or
        // failed to bind.
        val latch = CountDownLatch(profiles.size)
        for (profile in profiles) {
            val bound = runCatching {
                adapter.getProfileProxy(c, object : BluetoothProfile.ServiceListener {
                    override fun onServiceConnected(p: Int, proxy: BluetoothProfile) {
                        runCatching {
                            val connected = proxy.connectedDevices.mapNotNull { it.name }
                            // The callback may run on a thread other than the caller's, so found
                            // is only touched under its lock; the set keeps one copy of a name
                            // reported by both profiles.
                            synchronized(found) { found.addAll(connected) }
                        }
                        // The proxy is released as soon as its devices are read, and the latch is
                        // counted down even if the read threw.
                        runCatching { adapter.closeProfileProxy(p, proxy) }
                        latch.countDown()
                    }

                    override fun onServiceDisconnected(p: Int) = Unit
                }, profile)
            }.getOrDefault(false)
            // A proxy that failed to bind never calls back, so its count is dropped here; without
            // this the wait would always run the full two seconds.
            if (!bound) latch.countDown()
        }
        // After two seconds, whatever has arrived is returned; a callback that comes later does
        // not change the result.
        latch.await(2, TimeUnit.SECONDS)
        return synchronized(found) { found.toList().sorted() }
    }

    /** Current headphone route — "bluetooth" | "wired" | "usb" | null, read from
     *  the output devices; null means no headphone output is present. */
    fun headphones(c: Context): String? {
        val am = c.getSystemService(AudioManager::class.java)
        val route = mapOf(
            AudioDeviceInfo.TYPE_WIRED_HEADSET to "wired",
            AudioDeviceInfo.TYPE_WIRED_HEADPHONES to "wired",
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP to "bluetooth",
            AudioDeviceInfo.TYPE_USB_HEADSET to "usb",
            AudioDeviceInfo.TYPE_BLE_HEADSET to "bluetooth",
        )
        // The first output device in the returned order whose type is in the map wins; the speaker
        // and other types are skipped.
        for (d in am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) route[d.type]?.let { return it }
        return null
    }

    /** Raw screen state — "on" | "unlocked" | "off". */
    fun screen(c: Context): String {
        val pm = c.getSystemService(PowerManager::class.java)
        return when {
            !pm.isInteractive -> "off"
            // Interactive but still behind the keyguard reports "on"; only an unlocked keyguard
            // gives "unlocked".
            c.getSystemService(KeyguardManager::class.java).isKeyguardLocked -> "on"
            else -> "unlocked"
        }
    }

    /** Stream volume (music by default) as 0..100. */
    fun volume(c: Context, stream: Int = AudioManager.STREAM_MUSIC): Int {
        val am = c.getSystemService(AudioManager::class.java)
        // A zero maximum is raised to 1 so the division never fails. Volume 7 of 15 gives 46.67,
        // which rounds to 47.
        val max = am.getStreamMaxVolume(stream).coerceAtLeast(1)
        return ((am.getStreamVolume(stream) * 100.0) / max).roundToInt()
    }

    /** User-set device name (Settings.Global.device_name), else Build.MODEL. */
    fun deviceName(c: Context): String = runCatching {
        // A missing or blank setting falls back to Build.MODEL, then to "Phone".
        Settings.Global.getString(c.contentResolver, "device_name")
    }.getOrNull()?.takeIf(String::isNotBlank) ?: Build.MODEL ?: "Phone"

    /** Names of the places the phone is inside right now. */
    fun zones(c: Context): List<String> =
        Places.list(c).filter { it.inside == true }.map { it.name }

    /** Clipboard text, only while the app is in the foreground. Reads hop to
     *  the main thread and wait briefly. Any failure yields null. */
    fun clipboard(c: Context): String? {
        if (!Updater.foreground) return null
        val latch = CountDownLatch(1)
        var text: String? = null
        // Clipboard access is done on the main thread. If this is called on the main looper, the
        // posted block cannot run until this returns, so the wait times out and null is returned.
        Handler(Looper.getMainLooper()).post {
            text = runCatching {
                c.getSystemService(ClipboardManager::class.java).primaryClip
                    ?.takeIf { it.itemCount > 0 }
                    ?.getItemAt(0)?.coerceToText(c)?.toString()
            }.getOrNull()
            latch.countDown()
        }
        latch.await(2, TimeUnit.SECONDS)
        return text
    }
}
