package space.bradevex.companion.automation

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.compose.runtime.mutableStateOf
import java.time.OffsetDateTime
import java.util.Collections
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject
import space.bradevex.companion.Prefs

/**
 * App-side orchestration of the automation layer.
 *
 * Owns subscription state, capability publication, phone->server events and
 * results, outbox delivery with retry, event-loop decisions (actions,
 * subscription changes), cancellations, the freshness rules, and the local
 * log mirror.
 */
object Automations {

    private const val LOG_KEPT = 40
    private const val RAN_KEPT = 200
    private const val EVENT_MAX_AGE_S = 3600L  // subscribed facts older than an hour are dropped, not sent
    private const val EVENTS_KEPT = 50         // facts queued for offline delivery, capped

    /** Poll event kinds handled here. */
    val KINDS = listOf("action", "subscriptions", "action_cancel")

    /** Triggers with a current state that can be reported on subscribe. */
    private val STATEFUL = setOf("battery_level", "charging", "wifi", "bluetooth", "headphones", "screen", "zone")

    class Sub(val type: String, val params: JSONObject)

    class LogEntry(
        val at: Long,
        val title: String,
        val automation: String?,
        val ok: Boolean?,
        val message: String?,
    )

    private var loaded = false
    private val subscriptionsState = mutableStateOf<List<Sub>>(emptyList())

    val subscriptions: List<Sub> get() = subscriptionsState.value

    private fun setSubscriptions(list: List<Sub>) {
        subscriptionsState.value = list
    }
    private val logState = mutableStateOf<List<LogEntry>>(emptyList())
    val log: List<LogEntry> get() = logState.value

    private fun setLog(list: List<LogEntry>) {
        logState.value = list
    }

    /** Deferred work runs in order on one daemon worker thread. */
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "bradevex-automations").apply { isDaemon = true }
    }
    fun background(block: () -> Unit) {
        // Failures are swallowed, so one failing task never stops later queued work.
        worker.execute { runCatching(block) }
    }

    private val main = Handler(Looper.getMainLooper())
    private val lock = Any()
    @Volatile private var watchers: Watchers? = null

    /** The master switch: signed in and automations enabled. */
    fun on(context: Context): Boolean {
        val prefs = Prefs(context)
        return prefs.signedIn && prefs.automations
    }

    private fun now(): Long = System.currentTimeMillis() / 1000

    // ---- state ----

    private fun load(context: Context) {
        // The flag is set before parsing, so a corrupt stored log is never re-read. Callers hold
        // lock.
        if (loaded) return
        loaded = true
        val prefs = Prefs(context)
        setSubscriptions(parseSubs(prefs.automationSubscriptions))
        setLog(runCatching {
            // A stored log that cannot be parsed loads as empty.
            val array = JSONArray(prefs.automationLog.ifBlank { "[]" })
            (0 until array.length()).mapNotNull { i ->
                val entry = array.optJSONObject(i) ?: return@mapNotNull null
                LogEntry(
                    at = entry.optLong("at"),
                    title = entry.optString("title"),
                    automation = entry.optString("automation").ifBlank { null },
                    ok = if (entry.has("ok")) entry.optBoolean("ok") else null,
                    message = entry.optString("message").ifBlank { null },
                )
            }
        }.getOrElse { emptyList() })
    }

    fun ensureLoaded(context: Context) = synchronized(lock) { load(context.applicationContext) }

    // ---- master switch ----

    /** Service start and master-switch-on: watchers up, then the declaration,
     *  then the subscription list (whose application may check rules). */
    fun start(context: Context) {
        val app = context.applicationContext
        ensureLoaded(app)
        if (!on(app)) {
            stop(app)
            return
        }
        // Watchers exist before applySubscriptions, so the update reaches them.
        if (watchers == null) watchers = Watchers(app)
        applySubscriptions(app)
        background {
            syncCapabilities(app, force = true)
            refreshSubscriptions(app, initial = true)
            flush(app)
            checkOpen(app)
        }
    }

    /** The switch went off: every watcher parks and zone watching stops. */
    fun stop(context: Context) {
        watchers?.stopAll()
        watchers = null
        applied = emptySet()
        Places.unwatchAll(context.applicationContext)
    }

    /** A meaningful setting changed (per-feature gate, …): re-apply the
     *  watchers, re-declare, and report the state of newly watched triggers. */
    fun settingsChanged(context: Context) {
        val app = context.applicationContext
        ensureLoaded(app)
        if (!on(app)) {
            stop(app)
            background { syncCapabilities(app) }
            return
        }
        // What the last apply watched, so the difference is exactly the triggers that became
        // watched with this change.
        val before = applied
        applySubscriptions(app)
        val newlyWatched = watched(app) - before
        background {
            syncCapabilities(app)
            if (newlyWatched.isNotEmpty()) sendInitial(app, newlyWatched)
        }
    }

    /** A place changed: the declaration and the zone watching move with it. */
    fun placesChanged(context: Context) {
        val app = context.applicationContext
        ensureLoaded(app)
        applySubscriptions(app)
        background { syncCapabilities(app) }
    }

    /** Signing out: parked work is never sent to a later account. */
    fun signedOut(context: Context) {
        // Watching stops before prefs are cleared, so nothing new is queued into the wiped state.
        stop(context)
        Prefs(context).clearAutomations()
        synchronized(lock) {
            setSubscriptions(emptyList())
            setLog(emptyList())
        }
    }

    // ---- capabilities ----

    /** Publish what can be true on this phone right now - only when
     *  it changed. Network: callers run this off the main thread. */
    fun syncCapabilities(context: Context, force: Boolean = false) {
        val prefs = Prefs(context)
        if (!prefs.signedIn) return
        val current = Features.capabilities(context).toString()
        // The published value is stored only after a successful put, so a failed publish is
        // retried on the next call even without force.
        if (!force && current == prefs.automationCapabilities) return
        if (DeviceApi.putCapabilities(context, current).ok) {
            prefs.automationCapabilities = current
        }
    }

    // ---- subscriptions ----

    /** Refetch the subscription list from the server. */
    fun refreshSubscriptions(context: Context, initial: Boolean = true) {
        val r = DeviceApi.subscriptions(context)
        // A failed or empty fetch keeps the current list. A response without "triggers" clears it.
        if (!r.ok || r.body == null) return
        val json = runCatching { JSONObject(r.body) }.getOrNull() ?: return
        val triggers = json.optJSONArray("triggers") ?: JSONArray()
        Prefs(context).automationSubscriptions = triggers.toString()
        synchronized(lock) { setSubscriptions(parseSubs(triggers.toString())) }
        applySubscriptions(context)
        Attention.check(context)
        if (initial) sendInitial(context, watched(context))
    }

    private fun parseSubs(raw: String): List<Sub> {
        val array = runCatching { JSONArray(raw.ifBlank { "[]" }) }.getOrNull() ?: return emptyList()
        return (0 until array.length()).mapNotNull { i ->
            val entry = array.optJSONObject(i) ?: return@mapNotNull null
            // Entries without a type are skipped; missing params become an empty object.
            val type = entry.optString("type").ifBlank { return@mapNotNull null }
            Sub(type, entry.optJSONObject("params") ?: JSONObject())
        }
    }

    /** What is watched right now: subscriptions whose trigger feature is
     *  usable on this phone. */
    fun watched(context: Context): Set<String> {
        // With the master switch off nothing is watched, so report drops every fact.
        if (!on(context)) return emptySet()
        return subscriptions
            .map { it.type }
            .filter { type ->
                val feature = Features.trigger(type)
                feature != null && Features.usable(context, feature)
            }
            .toSet()
    }

    fun params(type: String): JSONObject =
        subscriptions.firstOrNull { it.type == type }?.params ?: JSONObject()

    /** A list param may be a JSON array or a plain "a,b" string - accept both. */
    fun strings(p: JSONObject, name: String): List<String> = when (val v = p.opt(name)) {
        is JSONArray -> (0 until v.length()).mapNotNull { v.optString(it).trim().ifBlank { null } }
        is String -> v.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        else -> emptyList()
    }

    /** The triggers the last [applySubscriptions] watched; none while stopped. */
    @Volatile private var applied: Set<String> = emptySet()

    private fun applySubscriptions(context: Context) {
        val watched = watched(context)
        applied = watched
        watchers?.update(watched)
        if ("zone" in watched) Places.watch(context) else Places.unwatchAll(context)
    }

    /** State triggers report their current true state on subscribe, so a
     *  rule set while already in state fires now instead of waiting for the
     *  next transition. */
    private fun sendInitial(context: Context, types: Set<String>) {
        for (type in types.intersect(STATEFUL)) {
            // A failure reading one trigger's state yields no reports for that type only.
            val reports = runCatching {
                when (type) {
                    "headphones" -> {
                        val kind = PhoneState.headphones(context)
                        listOf(JSONObject()
                            .put("connected", kind != null)
                            .put("kind", if (kind == "bluetooth") "bluetooth" else "wired"))
                    }
                    "screen" -> listOf(JSONObject().put("state", PhoneState.screen(context)))
                    "battery_level" -> {
                        val b = PhoneState.battery(context)
                        // An unknown battery level sends nothing, rather than a zero level.
                        listOfNotNull(b.level?.let {
                            JSONObject().put("level", it).put("charging", b.charging)
                        })
                    }
                    "wifi" -> {
                        val p = params("wifi")
                        val connected = PhoneState.wifiConnected(context)
                        val name = if (connected) PhoneState.filtered(
                            PhoneState.wifiName(context), strings(p, "ssids"), p.optBoolean("any"),
                        ) else ""
                        listOf(JSONObject().put("connected", connected).put("ssid", name))
                    }
                    "zone" -> {
                        val wanted = strings(params("zone"), "zones")
                        Places.list(context)
                            .filter { it.inside != null && (wanted.isEmpty() || it.id in wanted) }
                            .map { JSONObject().put("zone", it.id).put("name", it.name)
                                .put("inside", it.inside) }
                    }
                    "charging" -> {
                        val b = PhoneState.battery(context)
                        listOf(JSONObject().put("charging", b.charging)
                            .put("source", if (b.charging) b.source else ""))
                    }
                    "bluetooth" -> {
                        val p = params("bluetooth")
                        val connected = PhoneState.connectedBluetooth(context)
                        val matched = connected
                            .map { PhoneState.filtered(it, strings(p, "names"), p.optBoolean("any")) }
                        listOf(JSONObject().put("connected", connected.isNotEmpty())
                            .put("name", matched.firstOrNull { it.isNotEmpty() } ?: ""))
                    }
                    else -> emptyList()
                }
            }.getOrDefault(emptyList())
            // Initial reports are queued without logging or flushing each time; the single flush
            // below sends them together.
            reports.forEach { report(context, type, it, initial = true) }
        }
        flush(context)
    }

    // ---- phone -> server ----

    /** A subscribed fact happened. Queued in order, sent on the worker when
     *  the network allows, held on the device when it does not. */
    fun report(context: Context, type: String, data: JSONObject, initial: Boolean = false) {
        val app = context.applicationContext
        ensureLoaded(app)
        // Facts for unwatched triggers are dropped here, never queued.
        if (type !in watched(app)) return
        val body = JSONObject().put("type", type).put("data", data).put("at", now())
        if (initial) body.put("initial", true)
        // Facts keep for an hour (EVENT_MAX_AGE_S). A flush after that discards them.
        enqueue(app, "event", body, until = now() + EVENT_MAX_AGE_S)
        if (!initial) {
            addLog(
                app, LogEntry(System.currentTimeMillis(),
                    Features.trigger(type)?.title ?: type, null, null,
                    describe(type, data)),
            )
            background { flush(app) }
        }
    }

    /** Queue the outcome of an action for the server. */
    fun result(
        context: Context,
        id: String,
        ok: Boolean,
        message: String? = null,
        outputs: JSONObject? = null,
        expires: Long? = null,
    ) {
        val app = context.applicationContext
        // Numeric ids are sent as JSON numbers; any other id stays a string.
        val body = JSONObject().put("id", id.toLongOrNull() ?: id).put("ok", ok)
        message?.let { body.put("message", it.take(200)) }
        outputs?.let { body.put("outputs", it) }
        // A result is kept until its action expires, and for at least a minute.
        enqueue(app, "result", body, until = (expires ?: (now() + 600)).coerceAtLeast(now() + 60))
        background { flush(app) }
    }

    // ---- outbox ----
    // A JSON array in prefs. Strict FIFO, oldest first.

    private fun readOutbox(prefs: Prefs): JSONArray =
        runCatching { JSONArray(prefs.automationOutbox.ifBlank { "[]" }) }
            .getOrElse { JSONArray() }

    /** Whether anything waits in the outbox. */
    fun hasOutbox(context: Context): Boolean = readOutbox(Prefs(context)).length() > 0

    private fun enqueue(context: Context, kind: String, body: JSONObject, until: Long) {
        synchronized(lock) {
            val prefs = Prefs(context)
            val array = readOutbox(prefs)
            val items = (0 until array.length()).mapNotNull { array.optJSONObject(it) }.toMutableList()
            items.add(JSONObject().put("kind", kind).put("body", body).put("until", until))
            // Cap the backlog, dropping oldest facts first.
            while (items.count { it.optString("kind") == "event" } > EVENTS_KEPT) {
                items.removeAt(items.indexOfFirst { it.optString("kind") == "event" })
            }
            prefs.automationOutbox = JSONArray(items).toString()
        }
    }

    /** Send from the front, in order. Stops at the first failure - later
     *  items wait their turn - and expiry is decided only at send time. */
    fun flush(context: Context) {
        while (true) {
            val item = synchronized(lock) {
                val array = readOutbox(Prefs(context))
                if (array.length() == 0) return
                array.optJSONObject(0)
            }
            // An expired item is never sent; it falls through to the removal below, so stale facts
            // and results leave the outbox without a request.
            if (item != null && item.optLong("until") >= now()) {
                val body = item.optJSONObject("body")?.toString() ?: "{}"
                val isResult = item.optString("kind") == "result"
                val r = if (isResult) DeviceApi.postResult(context, body)
                else DeviceApi.postEvent(context, body)
                when {
                    // Offline, auth lost, back-off, server trouble: leave it
                    // at the front for a later retry.
                    r.code == -1 || r.code == 401 || r.code == 429 || r.code >= 500 -> return
                    // A result may have been refused as already answered.
                    isResult -> lateAnswer(context, r)
                }
            }
            // Delivered, expired, or answered elsewhere: gone.
            synchronized(lock) {
                val prefs = Prefs(context)
                val array = readOutbox(prefs)
                // Remove the front only if it is still the item just sent. If another flush
                // already took it, the new front is left alone. A front entry that is not a JSON
                // object matches a null item and is dropped.
                if (array.length() > 0 && array.optJSONObject(0)?.toString() == item?.toString()) {
                    array.remove(0)
                }
                prefs.automationOutbox = array.toString()
            }
        }
    }

    /** A result the server refused because its action was closed or already
     *  answered on another device: note it in the log and show a toast. */
    private fun lateAnswer(context: Context, r: DeviceApi.Response) {
        val error = runCatching { JSONObject(r.body ?: "") }.getOrNull() ?: return
        val answeredOn = error.optString("answered_on").takeIf { it.isNotBlank() }
        // Either a 409 status or a "CLOSED" code in the body marks the action as closed. Any other
        // refusal is dropped silently by flush.
        val closed = r.code == 409 || error.optString("code").equals("CLOSED", ignoreCase = true)
        if (!closed) return
        val message = error.optString("error").takeIf { it.isNotBlank() }
            ?: answeredOn?.let { "Already answered on $it" } ?: "Already answered"
        addLog(context, LogEntry(System.currentTimeMillis(),
            ActionRunner.title("ask"), null, false, message))
        // flush runs on the worker thread, so the toast is posted to the main looper.
        main.post { runCatching { Toast.makeText(context, message, Toast.LENGTH_SHORT).show() } }
    }

    /**
     * "What is open that I no longer need to answer?" Questions on screen
     * whose action the server no longer lists as open are cancelled. Skipped
     * when no question is showing.
     */
    fun checkOpen(context: Context) {
        val shown = Questions.showing(context)
        if (shown.isEmpty()) return
        val r = DeviceApi.openActions(context)
        // A failed lookup cancels nothing.
        if (!r.ok || r.body == null) return   // unknown is not cancellation
        val array = runCatching { JSONObject(r.body).optJSONArray("actions") }.getOrNull() ?: return
        val stillOpen = (0 until array.length()).mapNotNull { array.optJSONObject(it)?.opt("id")?.toString() }
        // Questions shown locally but absent from the server's open list are the ones cancelled.
        for (id in shown - stillOpen.toSet()) {
            if (ActionRunner.cancel(context, id)) {
                addLog(context, LogEntry(System.currentTimeMillis(),
                    ActionRunner.title("ask"), null, null, "Not needed any more"))
            }
        }
    }

    // ---- server -> phone ----

    /** Before this batch of action events is processed, apply its cancels -
     *  cancel always wins. */
    private val cancelledIds = Collections.synchronizedSet(mutableSetOf<String>())
    fun preScan(context: Context, events: List<JSONObject>) {
        // Only ids are collected here. onAction consumes them, or onCancel clears them when it
        // handles the cancel.
        events.filter { it.optString("event") == "action_cancel" }.forEach { event ->
            actionId(event)?.let { cancelledIds += it }
        }
    }

    fun onPollEvent(context: Context, e: JSONObject) {
        val app = context.applicationContext
        ensureLoaded(app)
        when (e.optString("event")) {
            "action" -> onAction(app, e)
            "action_cancel" -> onCancel(app, e)
            "subscriptions" -> background {
                refreshSubscriptions(app, initial = true)
                syncCapabilities(app)
            }
        }
    }

    private fun actionId(event: JSONObject): String? =
        event.opt("action_id")?.takeIf { !event.isNull("action_id") }?.toString()?.ifBlank { null }

    /** The automation's display name, absent when the server sent no name. */
    private fun automationName(event: JSONObject): String? = when (val automation = event.opt("automation")) {
        is JSONObject -> automation.optString("name").ifBlank { null }
        is String -> automation.ifBlank { null }
        else -> null
    }

    private fun onAction(context: Context, event: JSONObject) {
        val id = event.opt("id")?.toString()?.ifBlank { null } ?: return
        // Marking the id as seen comes first, so a repeated delivery of the same action does
        // nothing, not even a result.
        if (!firstTime(context, id)) return
        val action = event.optJSONObject("action") ?: JSONObject()
        val type = action.optString("type")
        val params = action.optJSONObject("params") ?: JSONObject()
        val name = automationName(event)
        val feature = Features.action(type)
        val test = event.optBoolean("test")
        // The title is fixed before any check, so rejections and results share it.
        val title = (if (test) "Test: " else "") + (feature?.title ?: ActionRunner.title(type))
        val expiresAt = expiresAt(event)

        // A refused action is logged and reported as a failed result.
        fun reject(reason: String) = onActionDone(context, title, name, id, expiresAt, false, reason)

        // A cancel that arrived in the same poll batch wins over running.
        if (cancelledIds.remove(id)) return
        // An action past its expiry is not run.
        if (expiresAt != null && expiresAt < now()) {
            onActionDone(context, title, name, id, expiresAt, false, "expired")
            return
        }
        if (!on(context)) { reject("Automations are switched off in the phone app"); return }
        // An unknown action type is refused as well as a feature reporting itself unavailable. A
        // feature with no availability check passes.
        if (!ActionRunner.knows(type) || feature?.available?.invoke(context) == false) {
            reject("This phone can't do that (update the Bradevex app?)"); return
        }
        if (feature != null && !Features.enabled(context, feature)) {
            reject("“${feature.title}” is switched off in the phone app"); return
        }
        if (feature != null && Features.missing(context, feature).isNotEmpty()) {
            // Only the first missing permission is reported and asked for.
            val permission = Features.missing(context, feature).first()
            Attention.needed(context, feature, permission)
            reject("Needs “${permission.title}” on the phone")
            return
        }

        ActionRunner.run(context,
            ActionRunner.Job(id, type, params, name, expiresAt, test),
        ) { ok, message, outputs ->
            onActionDone(context, title, name, id, expiresAt, ok, message, outputs)
        }
    }

    private fun onActionDone(
        context: Context, title: String, automation: String?, id: String,
        expiresAt: Long?, ok: Boolean, message: String?, outputs: JSONObject? = null,
    ) {
        addLog(context, LogEntry(System.currentTimeMillis(), title, automation, ok, message))
        result(context, id, ok, message = message, outputs = outputs, expires = expiresAt)
    }

    private fun onCancel(context: Context, event: JSONObject) {
        val id = actionId(event) ?: return
        // Clear the pre-scan mark, since this cancel is handled now. Recording the id as seen
        // below is what keeps a later action with this id from running.
        cancelledIds -= id
        firstTime(context, id)   // mark the id as seen so a later action with it is not run
        val automation = automationName(event) ?: Questions.automationOf(id)
        // Only a cancel that actually stopped something pending is logged.
        if (!ActionRunner.cancel(context, id)) return   // not pending here: nothing to say
        val reason = when (event.optString("reason")) {
            "automation_stopped" -> "The automation stopped"
            "answered_elsewhere" -> event.optString("answered_on").takeIf { it.isNotBlank() }
                ?.let { "Answered on $it" } ?: "Answered on another device"
            "timed_out" -> "expired"
            else -> "Not needed any more"
        }
        addLog(context, LogEntry(System.currentTimeMillis(),
            ActionRunner.title("ask"), automation, null, reason))
    }

    /**
     * Unix seconds, from the server's shapes: a bare number, a number in
     * milliseconds, or an ISO 8601 string. Absent means no limit.
     */
    private fun expiresAt(event: JSONObject): Long? {
        if (!event.has("expires_at") || event.isNull("expires_at")) return null
        return when (val value = event.opt("expires_at")) {
            is Number -> value.toDouble().let { if (it > 1e12) it / 1000 else it }.toLong()
            is String -> value.toDoubleOrNull()
                ?.let { if (it > 1e12) it / 1000 else it }?.toLong()
                ?: runCatching { OffsetDateTime.parse(value).toEpochSecond() }.getOrNull()
            else -> null
        }
    }

    /** Records an action id; false when it was already seen. */
    private fun firstTime(context: Context, id: String): Boolean = synchronized(lock) {
        val prefs = Prefs(context)
        // Seen ids are a comma-joined list in prefs, keeping only the newest 200. An id that has
        // fallen off the list would be treated as new again.
        val seen = prefs.automationRan.split(",").filter { it.isNotBlank() }
        if (id in seen) return false
        prefs.automationRan = (seen + id).takeLast(RAN_KEPT).joinToString(",")
        true
    }

    // ---- the local log mirror ----

    fun addLog(context: Context, entry: LogEntry) {
        synchronized(lock) {
            val app = context.applicationContext
            load(app)
            // Newest first, capped at 40 (LOG_KEPT).
            setLog((listOf(entry) + log).take(LOG_KEPT))
            val prefs = Prefs(context)
            prefs.automationLog = JSONArray(log.map { e ->
                JSONObject().apply {
                    // at is in milliseconds, unlike the seconds used for outbox times.
                    put("at", e.at)
                    put("title", e.title)
                    e.automation?.let { put("automation", it) }
                    e.ok?.let { put("ok", it) }
                    e.message?.let { put("message", it) }
                }
            }).toString()
        }
    }

    private fun describe(type: String, data: JSONObject): String? {
        val message = when (type) {
            "battery_level" -> "battery at ${data.optInt("level")}%"
            "charging" -> if (data.optBoolean("charging")) "plugged in" else "unplugged"
            "wifi" ->
                (if (data.optBoolean("connected")) "joined " else "left ") +
                    (data.describeField("ssid") ?: "a Wi-Fi network")
            "bluetooth" ->
                "${data.describeField("name") ?: "a device"} " +
                    if (data.optBoolean("connected")) "connected" else "disconnected"
            "headphones" ->
                if (data.optBoolean("connected")) "connected" else "disconnected"
            "screen" -> when (data.describeField("state")) {
                "on" -> "turned on"; "off" -> "turned off"; else -> "unlocked"
            }
            "zone" ->
                (if (data.optBoolean("inside")) "arrived at " else "left ") +
                    (data.describeField("name") ?: "a place")
            "shake" -> "shaken"
            "notification_received" -> data.describeField("app_name")?.let { "from $it" }
            "boot" -> "phone started"
            else -> null
        }
        // Log text for a reported trigger; unknown types get none.
        return message?.let { "Told your automations: $it" }
    }

    // A string field, or null when it is JSON null or blank.
    private fun JSONObject.describeField(name: String): String? =
        if (isNull(name)) null else optString(name).ifBlank { null }

    fun onBoot(context: Context) {
        val app = context.applicationContext
        ensureLoaded(app)
        // Sent only when "boot" is watched.
        report(app, "boot", JSONObject())
    }
}
