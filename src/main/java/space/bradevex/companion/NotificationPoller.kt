package space.bradevex.companion

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.SystemClock
import org.json.JSONObject
import java.net.HttpURLConnection
import space.bradevex.companion.automation.Automations
import space.bradevex.companion.home.HomeRefresh
import space.bradevex.companion.home.HomeWidgets

/**
 * Keeps a long-poll open for events while running: inbox messages and
 * deletes, transfers, Home state and automation kinds. Each wait resumes
 * from the persisted cursors; a failed wait is retried with an exponential
 * backoff, and a change of default network cuts the wait and its backoff.
 */
class NotificationPoller(private val context: Context) {

    private val prefs = Prefs(context)
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    @Volatile private var network: Network? = null

    @Volatile private var worker: Thread? = null

    /** The connection of the wait in flight, so [kick] and [stop] can
     *  `disconnect()` it. */
    @Volatile private var conn: HttpURLConnection? = null

    /** The kinds the latest wait asked for; `null` before the first wait.
     *  Lets [refreshKinds] skip the resubscribe when nothing changed. */
    @Volatile private var askedKinds: List<String>? = null

    /** A resubscribe asked the loop to cut its backoff and reconnect *now*.
     *  Read right after `waitNotifications` returns — a kick means that call
     *  ended because WE disconnected — and reset as each wait starts. */
    @Volatile private var kicked = false

    fun start() {
        val thread: Thread
        synchronized(this) {
            // A second start while a worker runs does nothing.
            if (worker != null) return
            thread = Thread(::loop, "bradevex-notify")
            thread.isDaemon = true
            worker = thread
        }
        // Cleared on every start so the first network callback of this worker
        // is a baseline rather than a change.
        network = null
        // If registration fails, polling still runs, just without network-change kicks.
        runCatching { connectivity.registerDefaultNetworkCallback(networkCallback) }
        thread.start()
    }

    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(n: Network) {
            // The first callback only records the baseline. After that, a change
            // of default network, or any availability while reconnecting, cuts
            // the current wait and its backoff.
            val previous = network
            network = n
            if ((previous != null && previous != n) ||
                Inbox.status == Inbox.Status.Reconnecting
            ) {
                kick()
            }
        }
    }

    fun stop() {
        val old: Thread
        synchronized(this) {
            // worker is cleared before the interrupt, so the old thread sees active() false and
            // leaves without touching status. The status is set to Off here instead.
            old = worker ?: return
            worker = null
        }
        runCatching { connectivity.unregisterNetworkCallback(networkCallback) }
        old.interrupt()
        // Interrupting does not unblock a socket read, so the wait's connection is disconnected as
        // well.
        conn?.disconnect()
        Inbox.status = Inbox.Status.Off
    }

    /**
     * This compares identity. After stop() and start(), the old thread is no longer active, even
     * while the new one runs.
     */
    private fun active() = worker === Thread.currentThread()

    /** The event kinds to subscribe to: the inbox's kinds when notifications
     *  are on, plus the automation kinds when automations are on. */
    private fun kinds(p: Prefs): List<String> =
        (if (p.receiveNotifications) listOf("message", "delete", "send") else emptyList()) +
            if (p.automations) Automations.KINDS else emptyList()

    /** The user changed which events we want — resubscribe, but only when
     *  the kinds differ from those of the latest wait. */
    fun refreshKinds() {
        // Before the first wait, kinds are read as that wait starts, so no kick is needed.
        val asked = askedKinds ?: return
        if (asked != kinds(prefs)) kick()
    }

    private fun kick() {
        // kicked is set before the disconnect, so the loop sees it as soon as the wait returns.
        kicked = true
        conn?.disconnect()
        worker?.interrupt()
    }

    private fun pause(ms: Long) {
        // An interrupt ends the sleep early instead of propagating.
        try {
            Thread.sleep(ms)
        } catch (_: InterruptedException) {
        }
    }

    private fun loop() {
        Inbox.ensureChannels(context)
        Transfers.ensureChannels(context)
        Inbox.status = Inbox.Status.Connecting
        var backoff = MIN_BACKOFF_MS
        //  - refreshed: a 401 trades the refresh token once; the next 401 backs off.
        //  - tallied: set after a handled batch, cleared after a failure, so the
        //    first batch after (re)connecting flushes the automations.
        //  - showConnected: whether a wait's onConnection may report Connected;
        //    false after an HTTP error, true after a handled batch or a network
        //    failure.
        var refreshed = false
        var tallied = false
        var showConnected = true
        while (active()) {
            // A blank access token ends the loop.
            val access = prefs.accessToken.takeIf { it.isNotBlank() } ?: break
            val since = prefs.notifyCursor?.takeIf { it.isNotBlank() }
            val connectedAt = SystemClock.elapsedRealtime()
            kicked = false
            val sentKinds = kinds(prefs)
            askedKinds = sentKinds
            val r = Api.waitNotifications(
                prefs.apiUrl,
                access,
                since,
                WAIT_S,
                kinds = sentKinds,
                state = prefs.stateCursor?.takeIf { it.isNotBlank() },
                wantState = HomeWidgets.any(context),
                onOpen = { conn = it },
                onConnected = {
                    if (showConnected && active()) {
                        Inbox.status = Inbox.Status.Connected
                    }
                },
            )
            conn = null
            // Clear an interrupt from a kick; only a stood-down worker leaves.
            Thread.interrupted()
            if (!active()) break
            val body = r.body
            if (r.code == 200 && body != null && handle(body)) {
                backoff = MIN_BACKOFF_MS
                refreshed = false
                // Flush due automations and check open-app criteria on the first
                // batch after (re)connecting.
                if (!tallied && prefs.automations) {
                    Automations.background {
                        Automations.flush(context)
                        Automations.checkOpen(context)
                    }
                }
                // Set even when automations are off, so turning them on later doesn't flush
                // mid-connection.
                tallied = true
                Inbox.status = Inbox.Status.Connected
                showConnected = true
                // Rate-limit a wait that returned almost at once.
                if (since != null &&
                    SystemClock.elapsedRealtime() - connectedAt < 1000L
                ) {
                    pause(1000L)
                }
                continue
            }
            if (r.code == 401) {
                // The access token expired: trade the refresh token once and
                // retry. If another writer already rotated the token, retry
                // with that one.
                if (prefs.accessToken != access) continue
                if (!refreshed) {
                    val fresh = Api.refresh(prefs.apiUrl, prefs.refreshToken)
                    // The new token is saved only while this thread is still the worker.
                    if (fresh != null && active()) {
                        prefs.accessToken = fresh
                        refreshed = true
                        continue
                    }
                    // A failed refresh backs off. The next 401 only resets the flag (below), so
                    // refresh attempts alternate with plain backoffs.
                    refreshed = true
                } else {
                    refreshed = false
                }
            }
            // After an HTTP error, Connected waits for a handled batch. Only a network failure,
            // code -1, lets the next connection report Connected.
            showConnected = r.code == -1
            Inbox.status = Inbox.Status.Reconnecting
            // A wait we cut ourselves retries at once, with a fresh backoff.
            if (kicked) {
                backoff = MIN_BACKOFF_MS
                tallied = false
                continue
            }
            pause(backoff)
            // A kick during pause ends the sleep and resets the backoff. Otherwise it doubles up
            // to the ceiling: 3s, 6s, 12s, 24s, 48s, then 60s.
            backoff = if (kicked) MIN_BACKOFF_MS else (backoff * 2).coerceAtMost(MAX_BACKOFF_MS)
            tallied = false
        }
        // Set only by a worker that left on its own, such as on a blank token. A stopped worker
        // must not overwrite the status of a newer one.
        if (active()) Inbox.status = Inbox.Status.Off
    }

    /** Route one 200 body (`{events, next, state}`) to its handlers. `false`
     *  only for an unparseable body, which the caller treats as a failed
     *  wait. Per-event faults are contained here so one bad event can't
     *  kill the call. */
    private fun handle(body: String): Boolean {
        val root = try {
            JSONObject(body)
        } catch (_: Exception) {
            return false
        }
        val events = root.optJSONArray("events")
        if (events != null) {
            // Let the automations see the whole batch before its events are
            // handled one by one.
            runCatching {
                // A preScan failure is contained, so the events are still handled.
                val list = (0 until events.length()).mapNotNull { events.optJSONObject(it) }
                Automations.preScan(context, list)
            }
            for (i in 0 until events.length()) {
                val event = events.optJSONObject(i) ?: continue
                runCatching {
                    // An event without an "event" field counts as a message.
                    when (val kind = event.optString("event", "message")) {
                        "message" -> Inbox.show(context, event)
                        "delete" -> Inbox.delete(context, event)
                        "send" -> Transfers.handle(context, event)
                        // Home state: tells [HomeRefresh] what changed.
                        "state" -> {
                            val what = event.optJSONArray("what")
                            if (what != null) {
                                val changed = (0 until what.length()).map { what.optString(it) }
                                HomeRefresh.onState(context, changed)
                            }
                        }
                        // An automation kind: hand it to the automations.
                        else -> if (kind in Automations.KINDS) {
                            Automations.onPollEvent(context, event)
                        }
                    }
                }
            }
        }
        // Save the resume cursors for the next wait.
        if (root.has("next") && !root.isNull("next")) prefs.notifyCursor = root.get("next").toString()
        // Both cursors are written only after every event in the batch ran. A cursor may be a
        // number or a string and is stored as its text.
        if (root.has("state") && !root.isNull("state")) prefs.stateCursor = root.get("state").toString()
        return true
    }

    private companion object {
        /** Floor for the reconnect backoff. */
        const val MIN_BACKOFF_MS = 3_000L

        /** Ceiling for the reconnect backoff. */
        const val MAX_BACKOFF_MS = 60_000L

        /** The `wait` long-poll window, in seconds. */
        const val WAIT_S = 50
    }
}
