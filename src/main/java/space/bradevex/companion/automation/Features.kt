/*
 * Lists the phone-side automation triggers and actions and works out, for a given Context, whether
 * each one can run. Each Feature carries lambdas (needs, better, available) that this object
 * evaluates against the Context. granted maps every Need to a system check, missing and
 * missingBetter drop the granted ones, and usable combines hardware support, the user's Prefs
 * switches and required permissions. capabilities turns all of this, plus choices read from
 * installed apps, saved places, paired Bluetooth devices and the current Wi-Fi, into one JSON
 * report. Nothing is cached: every call re-reads preferences, permissions and system services.
 */
package space.bradevex.companion.automation

import android.Manifest
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.LocationManager
import android.os.Build
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.BatteryAlert
import androidx.compose.material.icons.filled.BatteryChargingFull
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.DataObject
import androidx.compose.material.icons.filled.DoNotDisturbOn
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.FlashlightOn
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Pin
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.QuestionAnswer
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.filled.RingVolume
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material.icons.filled.Wifi
import androidx.core.content.ContextCompat

import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

import space.bradevex.companion.Prefs

/**
 * The on-phone capabilities the Android app offers, and the permissions each one needs.
 */
object Features {

    // ---- triggers: these fire on something that happens on the phone ---------

    val triggers: List<Feature> = listOf(
        Feature(false, "battery_level", "Battery level",
            "When the battery goes above or below a level.", Icons.Filled.BatteryAlert),

        Feature(false, "charging", "Charging",
            "When the phone is plugged in or unplugged.", Icons.Filled.BatteryChargingFull),

        Feature(false, "wifi", "Wi-Fi",
            "When the phone joins or leaves a Wi-Fi network.", Icons.Filled.Wifi, needs = ::loc),

        Feature(false, "bluetooth", "Bluetooth device",
            "When a Bluetooth device connects or disconnects (car, headphones, watch…).",
            Icons.Filled.Bluetooth,
            needs = { if (Build.VERSION.SDK_INT >= 31) listOf(Need.Bluetooth) else emptyList() }),

        Feature(false, "headphones", "Headphones",
            "When headphones are plugged in or connected, or taken off.",
            Icons.Filled.Headphones),

        Feature(false, "screen", "Screen",
            "When the screen turns on or off, or the phone is unlocked.",
            Icons.Filled.Smartphone),

        Feature(false, "boot", "Phone started",
            "When the phone has been turned on.", Icons.Filled.RestartAlt),

        Feature(false, "zone", "Place",
            "When you arrive at or leave a place you saved on this phone. Your location " +
                "stays on the phone.",
            Icons.Filled.Place, needs = ::loc,
            available = { it.packageManager.hasSystemFeature(PackageManager.FEATURE_LOCATION) }),

        Feature(false, "notification_received", "Notification from an app",
            "When another app shows a notification (for example a message from someone).",
            Icons.Filled.NotificationsActive,
            needs = { listOf(Need.NotificationAccess) }),

        Feature(false, "shake", "Shake",
            "When you shake the phone.", Icons.Filled.Vibration,
            available = { c ->
                c.getSystemService(SensorManager::class.java)
                    ?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
            }),
    )

    // ---- actions: these do something on the phone ----------------------------

    val actions: List<Feature> = listOf(
        Feature(true, "notify", "Show a notification",
            "A notification on this phone, with your text.",
            Icons.Filled.Notifications, needs = { listOf(Need.Notifications) }),

        Feature(true, "vibrate", "Vibrate", "A short buzz or a pattern.",
            Icons.Filled.Vibration, available = ::hasVibrator),

        Feature(true, "flashlight", "Flashlight",
            "Turn the flashlight on, off, or blink it.",
            Icons.Filled.FlashlightOn, available = ::hasFlash),

        Feature(true, "speak", "Say something", "The phone reads your text out loud.",
            Icons.Filled.RecordVoiceOver),

        Feature(true, "open_url", "Open a link", "Opens a web page or link on the phone.",
            Icons.Filled.OpenInBrowser, better = { listOf(Need.Overlay) }),

        Feature(true, "open_app", "Open an app", "Opens one of your apps by its name.",
            Icons.Filled.Apps, better = { listOf(Need.Overlay) }),

        Feature(true, "set_volume", "Set volume",
            "Media, ringer, notification or alarm volume.",
            Icons.AutoMirrored.Filled.VolumeUp, better = { listOf(Need.DndAccess) }),

        Feature(true, "ring", "Ring",
            "Ring loudly, even on silent, until you stop it (2 minutes at most).",
            Icons.Filled.RingVolume),

        Feature(true, "clipboard", "Copy to clipboard", "Puts text on the phone's clipboard.",
            Icons.Filled.ContentPaste),

        Feature(true, "do_not_disturb", "Do Not Disturb",
            "Turn Do Not Disturb on or off.",
            Icons.Filled.DoNotDisturbOn, needs = { listOf(Need.DndAccess) }),

        Feature(true, "ask", "Ask on the phone",
            "A notification with buttons; the automation continues with what you tap.",
            Icons.Filled.QuestionAnswer, needs = { listOf(Need.Notifications) }),

        Feature(true, "ask_text", "Ask for a reply",
            "A notification you answer by typing; your reply goes into a variable.",
            Icons.Filled.Edit, needs = { listOf(Need.Notifications) }),

        Feature(true, "ask_number", "Ask for a number",
            "A notification you answer with a number; it goes into a variable.",
            Icons.Filled.Pin, needs = { listOf(Need.Notifications) }),

        Feature(true, "media", "Music controls",
            "Play, pause, next or previous in whatever is playing.",
            Icons.Filled.PlayCircle),

        Feature(true, "get_values", "Read values",
            "Lets automations use the phone's battery, Wi-Fi name and the other values " +
                "below.",
            Icons.Filled.DataObject),
    )

    /**
     * Location is always required. From Android 10 (Q) background location is a separate
     * permission, so it is added as well; on older versions the list holds only Location.
     */
    private fun loc(c: Context): List<Need> = buildList {
        add(Need.Location)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) add(Need.BackgroundLocation)
    }

    /**
     * A getter, so each access builds a new list with triggers first and then actions. If a key
     * appeared in both lists, byKey would therefore return the trigger.
     */
    val all get() = triggers + actions
    fun byKey(key: String) = all.firstOrNull { it.key == key }
    /**
     * trigger and action search only their own list by type and return null when nothing matches.
     */
    fun trigger(type: String) = triggers.firstOrNull { it.type == type }
    fun action(type: String) = actions.firstOrNull { it.type == type }

    // ---- permissions ----------------------------------------------------------

    fun granted(c: Context, need: Need): Boolean = when (need) {
        // This checks whether the app's notifications are switched on as a whole, not whether any
        // one channel is.
        Need.Notifications ->
            c.getSystemService(NotificationManager::class.java).areNotificationsEnabled()
        Need.Location -> has(c, Manifest.permission.ACCESS_FINE_LOCATION)
        // Before Q there is no separate background-location permission, so this counts as granted.
        Need.BackgroundLocation ->
            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                has(c, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        // BLUETOOTH_CONNECT exists only from S (API 31). Earlier versions count as granted, which
        // matches the bluetooth trigger asking for this Need only when SDK_INT is at least 31.
        Need.Bluetooth ->
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                has(c, Manifest.permission.BLUETOOTH_CONNECT)
        // Listener access is granted in system settings rather than as a runtime permission, so it
        // is read from the secure settings string.
        Need.NotificationAccess -> notificationAccess(c)
        // Needed to change Do Not Disturb and to set volumes while it is on.
        Need.DndAccess ->
            c.getSystemService(NotificationManager::class.java).isNotificationPolicyAccessGranted
        Need.Overlay -> Settings.canDrawOverlays(c)
    }

    /** The permissions this feature is waiting on. Empty once they are all granted. */
    fun missing(c: Context, f: Feature) = f.needs(c).filterNot { granted(c, it) }

    /**
     * Lists optional permissions from better that are not yet granted. They never block usable,
     * which looks only at missing. For example, open_url without Overlay is still usable, and this
     * returns [Overlay].
     */
    fun missingBetter(c: Context, f: Feature) = f.better(c).filterNot { granted(c, it) }

    /** Whether automations are on and this feature isn't switched off by the user. */
    fun enabled(c: Context, f: Feature): Boolean {
        // Prefs is read fresh on each call, so a switch the user changes takes effect at once.
        val p = Prefs(c)
        // automations is the master switch; automationsOff holds the keys of features the user
        // turned off one by one.
        return p.automations && f.key !in p.automationsOff
    }

    /** True only when it will actually run: supported, turned on, and allowed to do it. */
    fun usable(c: Context, f: Feature): Boolean =
        f.available(c) && enabled(c, f) && missing(c, f).isEmpty()

    /**
     * Shared runtime-permission check used for location and Bluetooth.
     */
    fun has(c: Context, permission: String) =
        ContextCompat.checkSelfPermission(c, permission) == PackageManager.PERMISSION_GRANTED

    /** Whether the system Location switch is on; false if it can't be read. */
    fun locationOn(c: Context): Boolean = runCatching {
        // Any exception, including a null service, ends up as false through getOrDefault.
        val lm = c.getSystemService(LocationManager::class.java)
        // From P there is one system switch. Earlier versions count location as on when either the
        // GPS or the network provider is enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) lm.isLocationEnabled
        else lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }.getOrDefault(false)

    /** Whether our listener is among the enabled notification listeners. */
    fun notificationAccess(c: Context): Boolean {
        // The setting holds colon-separated flattened component names. If it is unset, no listener
        // is enabled, so the result is false.
        val raw = Settings.Secure.getString(
            c.contentResolver, "enabled_notification_listeners") ?: return false
        // Built with this Context's package, so only this app's NotificationWatcher matches.
        val ours = ComponentName(c, NotificationWatcher::class.java)
        // unflattenFromString returns null for malformed entries, and null never equals ours. For
        // example, "a/.X:pkg/pkg.NotificationWatcher" matches on its second part.
        return raw.split(":").any { ComponentName.unflattenFromString(it) == ours }
    }

    /** Whether the phone has a vibrator; false if it can't be asked. */
    private fun hasVibrator(c: Context): Boolean = runCatching {
        // VibratorManager only exists from S; older versions get the deprecated Vibrator service
        // directly.
        val v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            c.getSystemService(VibratorManager::class.java)?.defaultVibrator
        else @Suppress("DEPRECATION") c.getSystemService(Vibrator::class.java)
        // A missing service or vibrator counts as no vibrator.
        v?.hasVibrator() == true
    }.getOrDefault(false)

    /**
     * Used as the flashlight action's available check.
     */
    fun hasFlash(c: Context): Boolean = torchCamera(c) != null

    /** The id of the first camera that has a flash, or null. */
    fun torchCamera(c: Context): String? = runCatching {
        // Any exception from the camera service ends up as null through getOrNull, so hasFlash
        // reports false.
        val cm = c.getSystemService(CameraManager::class.java)
        // Cameras are checked in the order cameraIdList returns them, and the first one with
        // FLASH_INFO_AVAILABLE true wins.
        cm.cameraIdList.firstOrNull { id ->
            cm.getCameraCharacteristics(id)
                .get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
        }
    }.getOrNull()

    // ---- capabilities ---------------------------------------------------------

    private fun capabilityEntry(c: Context, f: Feature): JSONObject {
        // type is always set. needs and hint are added only for the first blocking reason, checked
        // in this order: turned off, missing permission, zone with no saved places. An entry with
        // only type means the feature is ready to use.
        val o = JSONObject().put("type", f.type)
        val missing = missing(c, f)
        when {
            // Switched off by the user, or all automations are off.
            !enabled(c, f) -> {
                o.put("needs", "turned_off")
                // The hint tells apart the master switch being off from this one feature being
                // off.
                o.put("hint", if (Prefs(c).automations)
                    "Switched off in the Bradevex phone app (Automations)"
                else "Automations are switched off in the Bradevex phone app")
            }
            missing.isNotEmpty() -> {
                // Only the first missing permission is reported. For wifi on Q or later with
                // nothing granted, needs is Location's key even though BackgroundLocation is
                // missing too.
                o.put("needs", missing.first().key)
                o.put("hint", missing.first().hint)
            }
            // A zone trigger with permissions granted still cannot fire until at least one place
            // is saved.
            f.type == "zone" && Places.list(c).isEmpty() -> {
                o.put("needs", "no_places")
                o.put("hint", "Add a place in the Bradevex phone app (Automations → Places)")
            }
        }
        return o
    }

    /**
     * Everything the Android side can do right now, with what each item still needs
     * and the choices found on this phone.
     */
    fun capabilities(c: Context): JSONObject {
        // Keyed by feature type, so the other side can offer these as values for that trigger or
        // action.
        val choices = JSONObject()

        // Choices taken from what is already on this phone.
        val appNames = runCatching { launchableApps(c) }.getOrDefault(emptyList())
        // If launchableApps fails, appNames is empty and neither app choice is added.
        if (appNames.isNotEmpty()) {
            // The pairs are flipped so that value is the package name and label is the app's name.
            // The same list also serves notification_received.
            choices.put("open_app", capabilityPairs(appNames.map { it.second to it.first }))
            choices.put("notification_received",
                capabilityPairs(appNames.map { it.second to it.first }))
        }

        val places = Places.list(c)
        if (places.isNotEmpty()) {
            // Each place's id is the value and its name is the label.
            choices.put("zone", capabilityPairs(places.map { it.id to it.name }))
        }

        val bluetooth = PhoneState.pairedBluetooth(c)
        if (bluetooth.isNotEmpty()) {
            // Paired device names are used as both value and label.
            choices.put("bluetooth", capabilityPairs(bluetooth.map { it to it }))
        }
        val wifi = PhoneState.wifiName(c)
        // Only the Wi-Fi network the phone is on now is offered, and only when a name can be read.
        if (wifi != null) choices.put("wifi", capabilityPairs(listOf(wifi to wifi)))

        // Features whose hardware is unavailable are left out entirely. Ones that are switched off
        // or lack permissions still appear, with a needs reason. values is an empty array while
        // automations are off; otherwise it holds the keys of the usable Values fields.
        return JSONObject()
            .put("app", "android")
            .put("version", "0.6.3")
            .put("protocol", 1)
            .put("actions", JSONArray(actions.filter { it.available(c) }
                .map { capabilityEntry(c, it) }))
            .put("triggers", JSONArray(triggers.filter { it.available(c) }
                .map { capabilityEntry(c, it) }))
            .put("choices", choices)
            // Only sent while automations are switched on.
            .put("values", JSONArray(if (Prefs(c).automations)
                Values.fields.filter { Values.usable(c, it) }.map { it.key }
            else emptyList()))
    }

    /**
     * At most 300 entries are sent and each label is cut to 80 characters; values are not
     * shortened. With 450 apps, only the first 300 in alphabetical order are sent.
     */
    private fun capabilityPairs(values: List<Pair<String, String>>): JSONArray =
        JSONArray(values.take(300).map {
            // The label is cut by UTF-16 units, so a long label may end mid-character.
            JSONObject().put("value", it.first).put("label", it.second.take(80))
        })

    /**
     * Launchable apps as (label, package) pairs, alphabetised.
     */
    fun launchableApps(c: Context): List<Pair<String, String>> {
        val pm = c.packageManager
        // MAIN with LAUNCHER matches the activities shown in the home screen's app list.
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // This app's own package is removed. distinctBy then keeps the first activity returned for
        // each package, and the list is sorted by lowercased label using Locale.ROOT, so the order
        // does not change with the device language.
        val apps = pm.queryIntentActivities(intent, 0)
            .map { it.loadLabel(pm).toString() to it.activityInfo.packageName }
            .filter { it.second != c.packageName }
        // One entry per package.
        return apps.distinctBy { it.second }
            .sortedBy { it.first.lowercase(Locale.ROOT) }
    }
}
