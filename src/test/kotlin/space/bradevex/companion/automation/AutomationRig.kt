package space.bradevex.companion.automation

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import space.bradevex.companion.Station

/** The phone signed in to the station stub, with the automation engine driven as the app drives it. */
class AutomationRig(private val station: Station) {
    val ctx: Application = ApplicationProvider.getApplicationContext()
    lateinit var phone: String
    private var cursor = 0L

    /** Signs in, subscribes [triggers] and starts automations as TelemetryService does. */
    fun start(vararg triggers: JSONObject) {
        phone = station.signIn(ctx).getString("id")
        subscribe(*triggers)
        cursor = station.get("/admin/events?device=$phone").getLong("cursor")
        Automations.start(ctx)
        settle()
    }

    /** Waits until the engine's worker has done what was queued so far, then runs the main looper. */
    fun settle() {
        val done = CountDownLatch(1)
        Automations.background { done.countDown() }
        done.await(20, TimeUnit.SECONDS)
        idle()
    }

    fun subscribe(vararg triggers: JSONObject) {
        station.admin("PUT", "/admin/subscriptions/$phone", JSONObject().put("triggers", JSONArray(triggers.toList())).toString())
    }

    /** The station sends an action to this phone; returns its id. */
    fun action(type: String, params: JSONObject = JSONObject(), extra: JSONObject = JSONObject(), to: List<String> = listOf(phone)): String {
        val id = "t${ids.incrementAndGet()}-${System.nanoTime()}"
        station.admin("POST", "/admin/actions", extra.put("id", id).put("to", JSONArray(to))
            .put("action", JSONObject().put("type", type).put("params", params)).toString())
        return id
    }

    /** Hands the station's new automation events over as one poll batch, as NotificationPoller does. */
    fun deliver(again: Boolean = false) {
        val all = station.get("/admin/events?device=$phone").getJSONArray("events")
        val batch = (0 until all.length()).map { all.getJSONObject(it) }
            .filter { (again || it.getLong("seq") > cursor) && it.optString("event") in Automations.KINDS }
        batch.lastOrNull()?.let { cursor = it.getLong("seq") }
        Automations.preScan(ctx, batch)
        batch.forEach { Automations.onPollEvent(ctx, it) }
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Polls the admin list [name] until [until] holds, running main-looper work meanwhile. */
    fun await(name: String, until: (List<JSONObject>) -> Boolean): List<JSONObject> {
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            idle()
            val a = station.get("/admin/$name?device=$phone").getJSONArray(name)
            val list = (0 until a.length()).map { a.getJSONObject(it) }
            if (until(list)) return list.also { idle() }
            if (System.currentTimeMillis() > deadline) fail("$name never matched: $list")
            Thread.sleep(50)
        }
    }

    /** Automation events of [type] (initial states or changes) the station received, once [count] have arrived. */
    fun events(type: String, count: Int = 1, initial: Boolean = false): List<JSONObject> {
        fun mine(e: JSONObject) = e.getString("type") == type && e.optBoolean("initial") == initial
        return await("automation-events") { l -> l.count(::mine) >= count }.filter(::mine)
    }

    /** The result the station received for action [id]. */
    fun result(id: String) = await("results") { l -> l.any { it.getString("id") == id } }
        .first { it.getString("id") == id }

    /** Stops the engine through sign-out, so the next test starts clean. */
    fun finish() {
        Automations.signedOut(ctx)
        idle()
    }

    companion object {
        private val ids = AtomicInteger()
        fun trigger(type: String, params: JSONObject = JSONObject()) = JSONObject().put("type", type).put("params", params)
    }
}
