package space.bradevex.companion.automation

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import space.bradevex.companion.Prefs

/**
 * Geofences ("Places"): labelled regions the user defines, and the "zone" trigger that reports when
 * the phone enters/leaves one. The list is saved as JSON in [Prefs]; each place is registered as a
 * proximity alert on the Android location manager, delivered to [PlaceReceiver], which turns it
 * into a `zone` event (filtered by the trigger's selected places, deduplicated per direction).
 */
@SuppressLint("MissingPermission") // location calls are guarded by permission checks
object Places {

    const val MIN_RADIUS = 100 // metres
    const val MAX_RADIUS = 5000

    data class Place(
        val id: String,
        val name: String,
        val lat: Double,
        val lng: Double,
        val radius: Int,
        /** Last known side of the fence; null until the first transition, so the first alert always reports. */
        val inside: Boolean?,
    )

    fun list(ctx: Context): List<Place> {
        val raw = Prefs(ctx).places
        if (raw.isBlank()) return emptyList()
        /**
         * Unparseable JSON reads as no places rather than failing.
         */
        val arr = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            // Entries without an id are dropped, since every lookup and alert is keyed by id.
            if (o.optString("id").isBlank()) return@mapNotNull null
            Place(
                id = o.optString("id"),
                name = o.optString("name").ifBlank { "Place" },
                lat = o.optDouble("lat"),
                lng = o.optDouble("lng"),
                radius = o.optInt("radius", 150).coerceIn(MIN_RADIUS, MAX_RADIUS),
                inside = if (o.has("inside") && !o.isNull("inside")) o.optBoolean("inside") else null,
            )
        }
    }

    private fun save(ctx: Context, places: List<Place>) {
        Prefs(ctx).places = JSONArray(places.map { p ->
            JSONObject().apply {
                put("id", p.id)
                put("name", p.name)
                put("lat", p.lat)
                put("lng", p.lng)
                put("radius", p.radius)
                // A null side is omitted, and list() reads a missing key back as null.
                if (p.inside != null) put("inside", p.inside)
            }
        }).toString()
    }

    /** The lightweight shape of every place: id + name. */
    fun summary(ctx: Context): JSONArray = JSONArray(list(ctx).map {
        JSONObject().put("id", it.id).put("name", it.name)
    })

    /** Add a place at the given coordinates. */
    fun add(ctx: Context, name: String, lat: Double, lng: Double, radius: Int) {
        // Ids are 10 characters: "p", six base-36 time digits and three random characters from an
        // alphabet without l, o, 0 and 1.
        val id = "p" +
            System.currentTimeMillis().toString(36).takeLast(6) +
            List(3) { "abcdefghijkmnpqrstuvwxyz23456789".random() }.joinToString("")
        save(ctx, list(ctx) + Place(
            id, name.trim().take(40).ifBlank { "Place" }, lat, lng,
            radius.coerceIn(MIN_RADIUS, MAX_RADIUS), inside = null
        ))
        Automations.placesChanged(ctx)
    }

    fun remove(ctx: Context, id: String) {
        unwatch(ctx, id)
        save(ctx, list(ctx).filterNot { it.id == id })
        Automations.placesChanged(ctx)
    }

    fun rename(ctx: Context, id: String, name: String) {
        save(ctx, list(ctx).map {
            // A blank name keeps the current one; names are cut to 40 characters.
            if (it.id == id) it.copy(name = name.trim().take(40).ifBlank { it.name }) else it
        })
        Automations.placesChanged(ctx)
    }

    fun update(ctx: Context, id: String, name: String, lat: Double, lng: Double, radius: Int) {
        val radius = radius.coerceIn(MIN_RADIUS, MAX_RADIUS)
        save(ctx, list(ctx).map {
            if (it.id == id) it.copy(
                name = name.trim().take(40).ifBlank { it.name },
                lat = lat,
                lng = lng,
                radius = radius,
                inside = if (it.lat == lat && it.lng == lng && it.radius == radius) it.inside else null,
            ) else it
        })
        Automations.placesChanged(ctx)
    }

    private fun pending(ctx: Context, id: String, flags: Int): PendingIntent? =
        PendingIntent.getBroadcast(
            ctx, "place:$id".hashCode(),
            Intent(ctx, PlaceReceiver::class.java)
                .setAction(ACTION).putExtra(EXTRA_ID, id),
            flags or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0,
        )

    /** (Re)register every place as a proximity alert. Needs location permission. Idempotent. */
    fun watch(ctx: Context) {
        val mgr = ctx.getSystemService(LocationManager::class.java) ?: return
        if (!Features.granted(ctx, Need.Location)) return
        for (p in list(ctx)) {
            val intent = pending(ctx, p.id, PendingIntent.FLAG_UPDATE_CURRENT) ?: continue
            // The same id always resolves to the same PendingIntent, so removing first replaces
            // the old region instead of stacking a second alert.
            runCatching { mgr.removeProximityAlert(intent) } // replace any prior registration cleanly
            // An expiration of -1 keeps the alert until it is removed.
            runCatching { mgr.addProximityAlert(p.lat, p.lng, p.radius.toFloat(), -1, intent) }
        }
    }

    /** Remove every registered place alert. */
    fun unwatchAll(ctx: Context) {
        list(ctx).forEach { unwatch(ctx, it.id) }
    }

    private fun unwatch(ctx: Context, id: String) {
        val mgr = ctx.getSystemService(LocationManager::class.java) ?: return
        // FLAG_NO_CREATE yields null when no alert was ever registered for this id, so nothing is
        // removed or cancelled.
        val intent = pending(ctx, id, PendingIntent.FLAG_NO_CREATE) ?: return
        runCatching { mgr.removeProximityAlert(intent) }
        intent.cancel()
    }

    /** A place alert fired. Updates the fence edge and reports a `zone` crossing if it actually changed. */
    fun onAlert(ctx: Context, id: String, entering: Boolean) {
        Automations.ensureLoaded(ctx)
        val all = list(ctx)
        val cur = all.firstOrNull { it.id == id } ?: return
        if (cur.inside == entering) return // same side as already recorded — not a crossing
        // The side is saved before the zone filter, so crossings of unselected places are still
        // recorded and a later crossing is judged against the true side.
        save(ctx, all.map { if (it.id == id) it.copy(inside = entering) else it })
        // Per-zone filter: a trigger listing places should only fire for those zones.
        val wanted = Automations.strings(Automations.params("zone"), "zones")
        // An empty selection means every place fires.
        if (wanted.isNotEmpty() && cur.id !in wanted) return
        Automations.report(ctx, "zone", JSONObject()
            .put("zone", cur.id).put("name", cur.name).put("inside", entering))
    }

    // ── Coordinate source ───────────

    /** Whether we can read any position at all (precise or coarse). */
    fun canLocate(ctx: Context): Boolean =
        Features.granted(ctx, Need.Location) ||
            Features.has(ctx, android.Manifest.permission.ACCESS_COARSE_LOCATION)

    /** Best recent fix from all providers — instant and battery-free. */
    @SuppressLint("MissingPermission") // guarded by canLocate
    fun lastKnown(ctx: Context): Location? {
        if (!canLocate(ctx)) return null
        val mgr = ctx.getSystemService(LocationManager::class.java) ?: return null
        // Picks the newest fix by timestamp across all enabled providers.
        return mgr.getProviders(true).mapNotNull { runCatching { mgr.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
    }

    /**
     * A one-off fresh fix, bounded by [timeoutS]. Prefers the fused provider (API 31+); otherwise
     * GPS when precise location is granted or no network provider exists, with the network provider
     * used for coarse-only access. Falls back to the freshest cached fix if the fresh request fails
     * or times out.
     */
    @SuppressLint("MissingPermission") // guarded by canLocate
    @Suppress("DEPRECATION") // requestSingleUpdate is the only fresh-fix call below API 30
    fun currentLocation(ctx: Context, timeoutS: Long = 20): Location? {
        if (!canLocate(ctx)) return null
        val precise = Features.granted(ctx, Need.Location)
        val mgr = ctx.getSystemService(LocationManager::class.java) ?: return null
        val providers = mgr.getProviders(true)
        val provider = when {
            // The FUSED_PROVIDER constant exists only from API 31.
            Build.VERSION.SDK_INT >= 31 && "fused" in providers -> LocationManager.FUSED_PROVIDER
            // With precise access or no network provider: GPS if present, otherwise the first
            // enabled provider, otherwise network.
            precise || LocationManager.NETWORK_PROVIDER !in providers ->
                if (LocationManager.GPS_PROVIDER in providers) LocationManager.GPS_PROVIDER
                else if (LocationManager.NETWORK_PROVIDER !in providers) providers.firstOrNull()
                else LocationManager.NETWORK_PROVIDER
            else -> LocationManager.NETWORK_PROVIDER // coarse only: stick to Wi-Fi/cell
        }
        var fix: Location? = null
        if (provider != null) {
            val done = CountDownLatch(1)
            val signal = CancellationSignal()
            val listener = LocationListener { l -> fix = l; done.countDown() }
            runCatching {
                if (Build.VERSION.SDK_INT >= 30) {
                    // A null result is stored as is and falls through to the cached fix below.
                    mgr.getCurrentLocation(provider, signal, ctx.mainExecutor) { l -> fix = l; done.countDown() }
                } else {
                    mgr.requestSingleUpdate(provider, listener, Looper.getMainLooper())
                }
                // Blocks the calling thread while the callback is posted to the main thread, so
                // calling this on the main thread lets no fix arrive before the timeout.
                done.await(timeoutS, TimeUnit.SECONDS)
            }
            signal.cancel()
            // The cancel above reaches only getCurrentLocation; the older call's listener is
            // removed by hand.
            if (Build.VERSION.SDK_INT < 30) runCatching { mgr.removeUpdates(listener) }
        }
        return fix ?: providers.mapNotNull { runCatching { mgr.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
    }

    /** Pull `lat, lng` out of text: "?q=52.52,13.40", "@52.52,13.40,17z", a place URL's coords. */
    fun parseCoordinates(text: String): Pair<Double, Double>? {
        // First match wins; "@52.52,13.40,17z" gives (52.52, 13.40), and "95,10" is then rejected
        // by the range check.
        val m = Regex("""(-?\d{1,2}(?:\.\d+)?)\s*[, ]\s*(-?\d{1,3}(?:\.\d+)?)""").find(text) ?: return null
        val lat = m.groupValues[1].toDoubleOrNull() ?: return null
        val lng = m.groupValues[2].toDoubleOrNull() ?: return null
        return if (lat in -90.0..90.0 && lng in -180.0..180.0) lat to lng else null
    }

    private const val ACTION = "space.bradevex.companion.automation.PLACE"
    private const val EXTRA_ID = "place"

    /** Receives the proximity alerts registered by [watch]. */
    class PlaceReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val id = intent.getStringExtra(EXTRA_ID) ?: return
            // Only proximity alerts carry the enter/leave flag; ignore anything else.
            if (!intent.hasExtra(LocationManager.KEY_PROXIMITY_ENTERING)) return
            val entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)
            // goAsync keeps the broadcast alive while the background work runs; finish must run
            // even if the work throws.
            val pr = goAsync()
            Automations.background {
                try {
                    onAlert(context.applicationContext, id, entering)
                    Automations.flush(context.applicationContext)
                } finally {
                    pr.finish()
                }
            }
        }
    }
}
