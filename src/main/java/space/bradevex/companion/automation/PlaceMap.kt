/*
 * Sets up osmdroid, builds a dark-mode colour filter for map tiles, computes bounding boxes and
 * runs Nominatim place search, all from one singleton. configure writes the global osmdroid
 * Configuration, so map views created after it use the app cache directory and this user agent.
 * search shares the LRU cache and the lastSearchAt throttle across threads. Cache hits skip both
 * the throttle and the network.
 */
package space.bradevex.companion.automation

import android.content.Context
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.osmdroid.config.Configuration
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint

/** Small shared map layer for cached tiles, search, and coordinate fallback. */
object PlaceMap {
    const val ATTRIBUTION = "© OpenStreetMap contributors"
    const val COPYRIGHT_URL = "https://www.openstreetmap.org/copyright"
    private val userAgent = "Bradevex/0.6.3 (Android; +https://app-homepage.example)"
    /**
     * Wall-clock milliseconds when the last network search started; only read and written inside
     * synchronized(this) in search.
     */
    private var lastSearchAt = 0L

    data class Found(val name: String, val lat: Double, val lng: Double)

    // Access-ordered LRU cache of the last 20 searches
    private val cache = object : LinkedHashMap<String, List<Found>>(16, 0.75f, true) {
        /**
         * Eviction runs after each insert, so at most 20 entries remain. Because access order is
         * on, even a cache[key] read changes the map's order, which is why reads are synchronized
         * too.
         */
        override fun removeEldestEntry(eldest: Map.Entry<String, List<Found>>): Boolean = size > 20
    }

    fun getUserAgent(): String = userAgent

    fun configure(context: Context) {
        Configuration.getInstance().run {
            load(context, context.getSharedPreferences("osmdroid", Context.MODE_PRIVATE))
            userAgentValue = userAgent
            val base = File(context.cacheDir, "osmdroid")
            osmdroidBasePath = base
            osmdroidTileCache = File(base, "tiles")
            // The disk tile cache is trimmed back to 40 MB once it grows past 60 MB.
            tileFileSystemCacheMaxBytes = 60L * 1024 * 1024
            tileFileSystemCacheTrimBytes = 40L * 1024 * 1024
        }
    }

    fun darkTiles(): ColorMatrixColorFilter {
        val invert = ColorMatrix(floatArrayOf(
            -1f, 0f, 0f, 0f, 255f, 0f, -1f, 0f, 0f, 255f,
            0f, 0f, -1f, 0f, 255f, 0f, 0f, 0f, 1f, 0f,
        ))
        // Rotates hue back by 180 degrees after inversion so colours keep their tone
        val hueRotate = ColorMatrix(floatArrayOf(
            -.574f, 1.43f, .144f, 0f, 0f, .426f, .43f, .144f, 0f, 0f,
            .426f, 1.43f, -.856f, 0f, 0f, 0f, 0f, 0f, 1f, 0f,
        ))
        // preConcat applies invert first and the hue rotation second. dim is then applied on top,
        // scaling red and green to 82% and blue to 88%, with alpha left unchanged.
        hueRotate.preConcat(invert)
        val dim = ColorMatrix()
        dim.setScale(.82f, .82f, .88f, 1f)
        dim.preConcat(hueRotate)
        return ColorMatrixColorFilter(dim)
    }

    fun around(center: GeoPoint, meters: Double): BoundingBox {
        // Each edge lies 2.2 times meters from center. For example, 500 m puts each edge 1100 m
        // away, giving a box about 2.2 km across.
        val d = meters * 2.2
        return BoundingBox(
            center.destinationPoint(d, 0.0).latitude,
            center.destinationPoint(d, 90.0).longitude,
            center.destinationPoint(d, 180.0).latitude,
            center.destinationPoint(d, 270.0).longitude,
        )
    }

    /**
     * Locale.US keeps a dot as the decimal separator; 52.520008, 13.404954 becomes "52.52001,
     * 13.40495".
     */
    fun format(lat: Double, lng: Double): String = String.format(Locale.US, "%.5f, %.5f", lat, lng)

    /**
     * Uses the OpenStreetMap Nominatim search API at [searchUrl] (Prefs.searchUrl); returns null on
     * HTTP or network failure.
     */
    fun search(searchUrl: String, query: String, near: BoundingBox? = null): List<Found>? {
        // Blank input returns an empty list without touching the cache or the network.
        val q = query.trim().take(200)
        if (q.isEmpty()) return emptyList()
        val lang = Locale.getDefault().toLanguageTag()
        // The viewbox is ordered west, north, east, south and rounded to 4 decimals, so nearly
        // identical boxes share a cache key.
        val viewbox = near?.let {
            "&viewbox=${listOf(it.lonWest, it.latNorth, it.lonEast, it.latSouth)
                .joinToString(",") { v -> String.format(Locale.US, "%.4f", v) }}"
        }.orEmpty()
        val key = "$lang|${q.lowercase(Locale.ROOT)}|$viewbox"
        synchronized(cache) { cache[key] }?.let { return it }
        // Nominatim usage policy: at most about one request per second
        synchronized(this) {
            // Sleeping while holding the lock queues concurrent callers, so request starts are at
            // least 1100 ms apart. For example, with the last start at 1000 and now at 1500, the
            // call sleeps 600 ms.
            val wait = lastSearchAt + 1100 - System.currentTimeMillis()
            if (wait > 0) Thread.sleep(wait)
            lastSearchAt = System.currentTimeMillis()
        }
        val url = "$searchUrl/search?format=jsonv2&limit=6&q=" +
            URLEncoder.encode(q, "UTF-8") + "&accept-language=" + URLEncoder.encode(lang, "UTF-8") + viewbox
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 15_000
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", userAgent)
        }
        return try {
            // This return still runs finally, so the connection is closed, and non-2xx replies are
            // never cached.
            if (conn.responseCode !in 200..299) return null
            val root = JSONArray(conn.inputStream.bufferedReader().use { it.readText() })
            // Entries without an object or a parseable lat/lon become null and are filtered out. A
            // blank display_name falls back to the formatted coordinates.
            List(root.length()) { i ->
                val o = root.optJSONObject(i) ?: return@List null
                val lat = o.optString("lat").toDoubleOrNull() ?: return@List null
                val lng = o.optString("lon").toDoubleOrNull() ?: return@List null
                Found(o.optString("display_name").ifBlank { format(lat, lng) }, lat, lng)
            }.filterNotNull().also { synchronized(cache) { cache[key] = it } }
        } catch (e: Exception) { null } finally { conn.disconnect() }
    }
}
