/*
 * Tests trigger sources. start() subscribes the given triggers, publishes the phone's
 * capabilities, and sends an initial event for each trigger. Later changes in a faked source send
 * further events, which rig.events() reads back from the station. Each test drives its source
 * through Robolectric shadows or direct broadcasts: battery, network callbacks, Bluetooth, audio
 * devices, screen, accelerometer, proximity alerts, boot, and a notification listener. It then
 * checks the data fields the station receives.
 */
package space.bradevex.companion.automation

import android.Manifest
import android.app.Notification
import android.bluetooth.BluetoothDevice
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.LocationManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.wifi.WifiInfo
import android.os.BatteryManager
import android.os.Looper
import android.os.Process
import android.os.UserHandle
import android.provider.Settings
import android.service.notification.StatusBarNotification
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers
import space.bradevex.companion.BootReceiver
import space.bradevex.companion.Prefs
import space.bradevex.companion.Station
import space.bradevex.companion.automation.AutomationRig.Companion.trigger

/** Triggers: capabilities and subscriptions on start, initial state, and each source's change. */
@RunWith(RobolectricTestRunner::class)
class AutomationTriggersTest {
    @get:Rule val station = Station()
    private val rig = AutomationRig(station)
    private val ctx = rig.ctx

    @After fun tearDown() = rig.finish()

    /**
     * The broadcast is sticky, so the current state can be read at start. With scale 100, level is
     * a percentage.
     */
    private fun battery(level: Int, plugged: Int) = ctx.sendStickyBroadcast(
        Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged),
    )

    @Test fun startPublishesCapabilitiesAndBatteryReportsStateAndCrossings() {
        battery(50, 0)
        // battery_level watches a single threshold at 20.
        rig.start(trigger("battery_level", JSONObject().put("levels", JSONArray().put(20))), trigger("charging"))
        val caps = station.get("/admin/capabilities").getJSONObject("capabilities").getJSONObject(rig.phone)
        val triggers = caps.getJSONArray("triggers").toString()
        // battery_level is listed in the capabilities without params.
        assertTrue(triggers, triggers.contains("{\"type\":\"battery_level\"}"))
        assertTrue(caps.getJSONArray("actions").toString().contains("\"ask\""))
        assertEquals(50, rig.events("battery_level", initial = true).single().getJSONObject("data").getInt("level"))
        assertFalse(rig.events("charging", initial = true).single().getJSONObject("data").getBoolean("charging"))

        battery(50, 0)
        // Going from 50 to 30 stays above 20 and sends nothing. The later drop to 15 crosses 20,
        // so exactly one change event arrives, with level 15.
        battery(30, 0)   // no threshold crossed
        battery(15, 0)
        // Plugging in USB gives one charging event with source usb.
        battery(15, BatteryManager.BATTERY_PLUGGED_USB)
        val charging = rig.events("charging").single().getJSONObject("data")
        assertEquals("usb", charging.getString("source"))
        assertEquals(15, rig.events("battery_level").single().getJSONObject("data").getInt("level"))
    }

    @Test fun aTriggerSwitchedOnSendsItsCurrentState() {
        battery(40, BatteryManager.BATTERY_PLUGGED_AC)
        // charging is off at start, so it sends no initial event. Switching it on and calling
        // settingsChanged then sends the current state, source ac.
        Prefs(ctx).automationsOff = setOf(Features.trigger("charging")!!.key)
        rig.start(trigger("charging"))
        Prefs(ctx).automationsOff = emptySet()
        Automations.settingsChanged(ctx)   // as the automations screen does after its switch
        assertEquals("ac", rig.events("charging", initial = true).single().getJSONObject("data").getString("source"))
    }

    @Test fun wifiBluetoothAndHeadphonesReportConnections() {
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BLUETOOTH_CONNECT)
        rig.start(trigger("wifi", JSONObject().put("ssids", "Home")),
            trigger("bluetooth", JSONObject().put("any", true)), trigger("headphones"))
        // Four seconds of main-looper time pass before any change is made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))

        val cm = ctx.getSystemService(ConnectivityManager::class.java)
        val network: Network = ShadowNetwork.newInstance(7)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI)
        // The SSID matches the subscribed Home, so a connected event is sent.
        shadowOf(caps).setTransportInfo(WifiInfo.Builder().setSsid("Home".toByteArray()).build())
        shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(network, caps) }
        rig.idle()
        // Losing the same network sends a second event, with connected false.
        shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }

        val car = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(car).setName("Car")
        // The bluetooth trigger has any set, so the connecting device, named Car, is reported
        // without being listed.
        ctx.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car))

        val wired = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build()
        // The builder leaves the port without a role; headphones are an output (AudioPort.ROLE_SINK).
        ReflectionHelpers.setField(ReflectionHelpers.getField<Any>(wired, "mPort"), "mRole", 2)
        // Adding the output device with notification on reports headphones connected, of kind
        // wired.
        shadowOf(ctx.getSystemService(AudioManager::class.java)).addOutputDevice(wired, true)

        val wifi = rig.events("wifi", 2).map { it.getJSONObject("data") }
        assertEquals("Home", wifi[0].getString("ssid"))
        assertTrue(wifi[0].getBoolean("connected"))
        assertFalse(wifi[1].getBoolean("connected"))
        val bt = rig.events("bluetooth").single().getJSONObject("data")
        assertEquals("Car", bt.getString("name"))
        val phones = rig.events("headphones").single().getJSONObject("data")
        assertTrue(phones.getBoolean("connected"))
        assertEquals("wired", phones.getString("kind"))
    }

    @Test fun screenAndShakeReport() {
        val sensors = ctx.getSystemService(SensorManager::class.java)
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sensors).addSensor(accel)
        rig.start(trigger("screen"), trigger("shake"))
        // The initial state is reported as unlocked.
        assertEquals("unlocked", rig.events("screen", initial = true).single().getJSONObject("data").getString("state"))
        ctx.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        // Three accelerometer readings of 30 on z, 200 ms apart, are enough to report a shake.
        repeat(3) {
            shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(accel).setValues(floatArrayOf(0f, 0f, 30f)).build())
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        }
        // Exactly one screen change arrives, with state off.
        assertEquals("off", rig.events("screen").single().getJSONObject("data").getString("state"))
        rig.events("shake")
    }

    @Test fun zoneReportsCrossingsOfTheChosenPlace() {
        shadowOf(ctx).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        shadowOf(ctx.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION, true)
        Places.add(ctx, "Home", 45.0, 9.0, 150)
        Places.add(ctx, "Gym", 45.1, 9.1, 150)
        // Ids come back in the order the places were added.
        val (home, gym) = Places.list(ctx).map { it.id }
        rig.start(trigger("zone", JSONObject().put("zones", JSONArray().put(home))))
        fun alert(id: String, entering: Boolean) = ctx.sendBroadcast(
            Intent(ctx, Places.PlaceReceiver::class.java).setAction("space.bradevex.companion.automation.PLACE")
                .putExtra("place", id).putExtra(LocationManager.KEY_PROXIMITY_ENTERING, entering))
        // Gym is not subscribed, so no event is sent, yet its inside flag is still updated.
        alert(gym, true)
        alert(home, true)
        alert(home, true)   // same side: not a crossing
        // Only the first entry into Home counts as a crossing.
        val zone = rig.events("zone").single().getJSONObject("data")
        assertEquals(home, zone.getString("zone"))
        assertTrue(zone.getBoolean("inside"))
        assertEquals(true, Places.list(ctx).first { it.id == gym }.inside)
        alert(home, false)
        // Leaving Home sends a second event, with inside false.
        assertFalse(rig.events("zone", 2).last().getJSONObject("data").getBoolean("inside"))
    }

    @Test fun bootAndOtherAppsNotificationsReport() {
        // Registers NotificationWatcher as an enabled notification listener.
        Settings.Secure.putString(ctx.contentResolver, "enabled_notification_listeners",
            ComponentName(ctx, NotificationWatcher::class.java).flattenToString())
        // An installed package labelled Chat supplies the app_name reported with its notification.
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.chat"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.chat"; nonLocalizedLabel = "Chat" }
        })
        rig.start(trigger("boot"), trigger("notification_received"))

        // Calling BootReceiver directly with BOOT_COMPLETED is enough to produce a boot event.
        BootReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        rig.events("boot")

        val watcher = Robolectric.buildService(NotificationWatcher::class.java).create().get()
        fun posted(pkg: String) = StatusBarNotification(pkg, pkg, 1, null, Process.myUid(), 0,
            Notification.Builder(ctx, "c").setContentTitle("Ann").setContentText("Dinner?").build(),
            UserHandle.getUserHandleForUid(Process.myUid()), null, 0L)
        watcher.onNotificationPosted(posted(ctx.packageName))   // our own: not reported
        watcher.onNotificationPosted(posted("com.example.chat"))
        val data = rig.events("notification_received").single().getJSONObject("data")
        assertEquals("Chat", data.getString("app_name"))
        assertEquals("Dinner?", data.getString("text"))
        // The automation log records the notification as coming from Chat.
        assertTrue(Prefs(ctx).automationLog.contains("from Chat"))
    }
}
