package space.bradevex.companion.home

import android.icu.text.CompactDecimalFormat
import java.text.DateFormat
import java.text.NumberFormat
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.Currency
import java.util.Date
import java.util.Locale
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * Panel interpreter: data paths, formats, conditions and template
 * interpolation. Data travels as `Any?` (Map/List/String/Double/Boolean/null),
 * just like a JSON tree.
 */
object Kit {
    /** Sentinel: no `repeat` item in scope. Distinct from `null` so a repeat over a list whose elements are themselves null still binds `@`. */
    private val NO_ITEM = Any()

    /**
     * parsePath yields Each for "[]" and an Int for "[3]".
     */
    private object Each   // sentinel: the "every element" path segment

    class Ctx(
        val root: Any?,
        // Distinct from `root` so a repeat over a list containing null rows does not bind `@` to the root.
        val item: Any? = NO_ITEM,
        val vars: Map<*, *>? = null,
        val buttons: JSONObject? = null,
    )

    // ---------- org.json <-> plain ----------

    fun plain(v: Any?): Any? = when (v) {
        /**
         * JSONObject.NULL becomes plain null so later checks need only test null.
         */
        null, JSONObject.NULL -> null
        is JSONObject -> v.keys().asSequence().associateWith { plain(v.opt(it)) }
        is JSONArray -> (0 until v.length()).map { plain(v.opt(it)) }
        else -> v
    }

    fun ctxOf(d: JSONObject) = Ctx(
        plain(d.opt("data")), NO_ITEM,
        plain(d.opt("vars")) as? Map<*, *>, d.optJSONObject("buttons"),
    )

    // ---------- data paths + formats ----------

    private fun parsePath(p: String): List<Any> =
        Regex("[^.\\[\\]]+|\\[(\\d*)\\]").findAll(p).map { m ->
            if (m.value.startsWith("[")) m.groupValues[1].ifEmpty { null }?.toInt() ?: Each else m.value
        }.toList()

    private fun walk(start: Any?, segs: List<Any>): Any? {
        var v = start
        for ((i, s) in segs.withIndex()) {
            // A null anywhere mid-path ends the walk with null.
            if (v == null) return null
            if (s === Each) {
                val arr = v as? List<*> ?: return null
                // An empty-index segment maps the rest of the path over every element and ends the
                // walk, so "rows[].name" gives one name per row.
                return arr.map { walk(it, segs.drop(i + 1)) }
            }
            if (s is Int) {
                val byIndex = (v as? List<*>)?.getOrNull(s)
                // An index segment also reads a map by its string key, so "[0]" on an object looks
                // up "0".
                v = byIndex ?: (v as? Map<*, *>)?.get(s.toString())
            } else {
                val m = v as? Map<*, *>
                // "length" on a list gives its size.
                v = m?.get(s) ?: if (v is List<*> && s == "length") v.size else null
            }
        }
        return v
    }

    fun get(ctx: Ctx, path: String?): Any? {
        val p = (path ?: "").trim()
        if (p.isEmpty()) return null
        val localRoot = if (ctx.item !== NO_ITEM) ctx.item else ctx.root   // local root = current repeat item, else record root
        if (p == "@") return localRoot
        // "$." always starts at the record root, even inside a repeat.
        if (p.startsWith("\$.")) return walk(ctx.root, parsePath(p.substring(2)))
        if (p.startsWith("var.")) {
            val segs = parsePath(p.substring(4))
            val vars = ctx.vars ?: return null
            // A vars path must start with a key present in vars. "var.[0]" or an unknown name
            // gives null rather than walking further.
            return if (segs.firstOrNull() is String && vars.containsKey(segs.firstOrNull())) walk(vars, segs) else null
        }
        val rel = if (p.startsWith("@.")) p.substring(2) else p
        return walk(localRoot, parsePath(rel))
    }

    // push a repeat context: within `ctx`, `@` becomes the item; the record root is untouched
    fun withItem(ctx: Ctx, item: Any?) = Ctx(ctx.root, item, ctx.vars, ctx.buttons)

    private val UNIT = mapOf("ms" to 0.001, "s" to 1.0, "min" to 60.0, "h" to 3600.0, "d" to 86400.0, "days" to 86400.0)
    fun compact(n: Double): String = try {
        val f = CompactDecimalFormat.getInstance(
            Locale.getDefault(), CompactDecimalFormat.CompactStyle.SHORT)
        // With one fraction digit, 1234 renders as "1.2K" in English.
        f.apply { maximumFractionDigits = 1 }.format(n)
    } catch (_: Throwable) {
        // Any formatter failure falls back to the plain number text.
        str(n)
    }

    // {{path|fmt|fmt}} (must cover the whole string). Returns the path and the formats; anything else is taken as a plain path.
    private val VALUE = Regex("^\\{\\{\\s*([^\\}|]*?)\\s*((?:\\|[^\\}]*)?)\\}\\}$")
    fun valuePath(raw: String?): Pair<String, List<String>> {
        val s = raw?.trim() ?: ""
        val m = VALUE.find(s) ?: return s to emptyList()
        val rest = m.groupValues[2]
        // drop(1) removes the empty piece before the first pipe, e.g. "{{a|number:2|upper}}" gives
        // ("a", ["number:2", "upper"]).
        return m.groupValues[1] to rest.split("|").drop(1)
    }
    fun valueOf(ctx: Ctx, raw: String?): Any? {
        val (path, fmts) = valuePath(raw)
        val base = get(ctx, path)
        // A literal number authored as the whole value is used as given, without formats.
        if (base == null && path.matches(Regex("^-?\\d+(\\.\\d+)?$"))) return path.toDouble()
        return if (fmts.isNotEmpty()) applyFormats(base, fmts) else base
    }
    fun str(v: Any?): String = when (v) {
        null -> ""
        is Map<*, *> -> ""   // objects render as nothing
        is List<*> -> v.joinToString(", ") { str(it) }
        is Double -> if (v.isInfinite() || v.isNaN()) v.toString()
            else if (v == floor(v) && kotlin.math.abs(v) < 1e15) v.toLong().toString() else v.toString()
        is Float -> str(v.toDouble())
        else -> v.toString()
    }
    /**
     * A blank string counts as 0. Unparseable text is NaN, which every comparison treats as false.
     */
    private fun num(v: Any?): Double = when (v) {
        is Number -> v.toDouble()
        is Boolean -> if (v) 1.0 else 0.0
        is String -> if (v.isBlank()) 0.0 else v.trim().toDoubleOrNull() ?: Double.NaN
        else -> Double.NaN
    }
    private fun toDate(v: Any?): Date? = when {
        // Empty text means no date, so date formats fall back to "".
        v == null || v == "" -> null
        // Below 1e12 a number is read as epoch seconds and scaled to milliseconds. For example
        // 1.5e9 is seconds and 1.5e12 is milliseconds.
        v is Number -> { val n = v.toDouble(); Date((if (n < 1e12) n * 1000 else n).toLong()) }
        else -> {
            val s = v.toString()
            // Digit-only strings follow the same seconds/milliseconds rule as numbers.
            if (s.matches(Regex("^\\d+(\\.\\d+)?$"))) { val n = s.toDouble(); Date((if (n < 1e12) n * 1000 else n).toLong()) }
            else parseIso(s)
        }
    }
    // Accept the ISO forms timestamps arrive in: instant → offset → local → date-only.
    fun parseIso(s: String): Date? {
        // The first parser that accepts the text wins. Local date-times use the device zone, but
        // date-only values are midnight UTC.
        val t = s.trim()
        return runCatching { Date(Instant.parse(t).toEpochMilli()) }
            .recoverCatching { Date(OffsetDateTime.parse(t).toInstant().toEpochMilli()) }
            .recoverCatching { Date(LocalDateTime.parse(t).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()) }
            .recoverCatching { Date(LocalDate.parse(t).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()) }
            .getOrNull()
    }

    // Relative time in the largest fitting unit: "5m ago", "in 2h", "just now".
    fun ago(d: Date): String {
        val delta = ((System.currentTimeMillis() - d.time) / 1000.0).roundToLong()   // rounds half up
        val abs = kotlin.math.abs(delta)
        // A month counts as 30 days and a year as 365.
        val ladder = listOf(31_536_000L to "y", 2_592_000L to "mo", 86_400L to "d", 3_600L to "h", 60L to "m")
        for ((unit, label) in ladder) {
            // Integer division truncates, so 5400 seconds gives "1h ago", not "1.5h".
            if (abs >= unit) { val n = abs / unit; return if (delta >= 0) "$n$label ago" else "in $n$label" }
        }
        return if (delta >= 0) "just now" else "in a moment"
    }
    fun format(v: Any?, spec: String): Any? {
        val name = spec.substringBefore(":").trim()
        val arg = spec.substringAfter(":", "").trim()
        return when (name) {
            "default" -> if (v == null || v == "") arg.trim('"', '\'') else v
            // Numeric formats fall back to the plain text when the value is not a finite number.
            "ago" -> toDate(v)?.let { ago(it) } ?: str(v)
            "number" -> { val n = num(v); if (n.isInfinite() || n.isNaN()) str(v)
                else NumberFormat.getNumberInstance().apply {
                    // An integer argument fixes the decimals exactly, e.g. "number:2" turns 3 into
                    // "3.00". Otherwise up to two decimals are shown.
                    if (arg.isNotEmpty() && arg.toIntOrNull() != null) { minimumFractionDigits = arg.toInt(); maximumFractionDigits = arg.toInt() }
                    else maximumFractionDigits = 2
                }.format(n) }
            "currency" -> { val n = num(v); if (n.isInfinite() || n.isNaN()) str(v) else try {
                (NumberFormat.getCurrencyInstance().apply {
                    // Without an argument the currency is USD. An unknown code throws, and the
                    // catch below falls back to plain text.
                    currency = Currency.getInstance(arg.ifEmpty { "usd" }.uppercase())
                }).format(n)
            } catch (_: Throwable) { str(v) } }
            "percent" -> { val n = num(v); if (n.isInfinite() || n.isNaN()) str(v) else {
                // Values within ±1 are read as fractions: 0.25 gives "25%". 1 gives "100%" while 5
                // gives "5%". An argument containing "raw" turns the scaling off.
                val pct = if (kotlin.math.abs(n) <= 1 && !arg.contains("raw")) n * 100 else n
                val d = arg.toIntOrNull() ?: 0
                // Locale.US keeps the decimal point a '.' whatever the device locale.
                String.format(Locale.US, "%.${d}f%%", pct)
            } }
            "compact" -> { val n = num(v); if (n.isInfinite() || n.isNaN()) str(v) else compact(n) }
            "date" -> toDate(v)?.let { DateFormat.getDateInstance(DateFormat.MEDIUM).format(it) } ?: str(v)
            "time" -> toDate(v)?.let { DateFormat.getTimeInstance(DateFormat.SHORT).format(it) } ?: str(v)
            "datetime" -> toDate(v)?.let { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(it) } ?: str(v)
            "upper" -> str(v).uppercase()
            "lower" -> str(v).lowercase()
            // Count of a list/map; non-collections count as 0.
            "count" -> when (v) { is List<*> -> v.size; is Map<*, *> -> v.size; else -> 0 }
            // Truncate to N characters with a single ellipsis, dropping a trailing space before it. The limit counts the ellipsis, so output never exceeds N.
            "trunc" -> { val n = (arg.toIntOrNull() ?: 40).coerceAtLeast(1); val s = str(v); if (s.length <= n) s else s.take(n - 1).trimEnd() + "\u2026" }
            "after" -> { val n = num(v); if (n.isInfinite() || n.isNaN()) str(v)
                else System.currentTimeMillis() + n * (UNIT[arg] ?: 1.0) * 1000 }
            "duration" -> { val n = num(v); if (n.isInfinite() || n.isNaN()) str(v) else duration(n * (UNIT[arg] ?: 1.0)) }
            else -> v
        }
    }
    // Total seconds → the biggest non-zero units, two max ("2d 4h", "3h 5m").
    fun duration(sec: Double): String {
        // Negative durations clamp to zero. 93784 s gives d=1, h=2, so "1d 2h". Smaller units are
        // dropped.
        val s = sec.roundToLong().coerceAtLeast(0)
        val d = s / 86400; val h = (s % 86400) / 3600; val m = (s % 3600) / 60; val r = s % 60
        return when {
            d > 0 -> "${d}d ${h}h"
            h > 0 -> "${h}h ${m}m"
            m > 0 -> "${m}m ${r}s"
            else -> "${r}s"
        }
    }
    /**
     * Formats run left to right, each on the previous result. Blank entries are skipped.
     */
    fun applyFormats(value: Any?, specs: List<String>): Any? = specs.fold(value) { v, s -> if (s.isBlank()) v else format(v, s.trim()) }

    /**
     * Unanchored, unlike VALUE, so every placeholder in the string is replaced.
     */
    private val TEMPLATE = Regex("\\{\\{\\s*([^\\}|]*?)\\s*((?:\\|[^\\}]*)?)\\}\\}")
    // {{path|fmt}} inside a larger string. Unprefixed paths resolve relative to `ctx`.
    fun render(tmpl: String?, ctx: Ctx): String = TEMPLATE.replace(tmpl ?: "") { m ->
        str(applyFormats(get(ctx, m.groupValues[1]), m.groupValues[2].split("|").drop(1)))
    }
    /** A "#RRGGBB" / "#AARRGGBB" colour (as Discord's status colours); grey when unreadable. */
    fun rgb(hex: String): androidx.compose.ui.graphics.Color =
        androidx.compose.ui.graphics.Color(runCatching { android.graphics.Color.parseColor(hex) }.getOrDefault(0xFF80848E.toInt()))

    // Only a list yields points; anything else (null, a JSON object) yields none.
    fun numbers(v: Any?): List<Double> = (v as? List<*>)?.map(::num)?.filterNot { it.isNaN() || it.isInfinite() } ?: emptyList()

    /**
     * Only http(s) links without whitespace pass. Anything else becomes "" and should be treated
     * as no link.
     */
    fun safeUrl(u: String): String = if (Regex("^https?://\\S+$", RegexOption.IGNORE_CASE).matches(u)) u else ""

    // Images load over https only.
    fun safeImage(u: String): String = if (Regex("^https://\\S+$", RegexOption.IGNORE_CASE).matches(u)) u else ""

    fun shown(b: Block, ctx: Ctx): Boolean {
        val cond = b.j.optJSONObject("show_if") ?: return true
        val path = cond.optString("path")
        if (path.isBlank()) return true
        val v = get(ctx, path)
        val missing = when (v) {
            null -> true
            is List<*> -> v.isEmpty()
            is String -> v.isEmpty()
            else -> false
        }
        // An absent or null value compares as "", so eq with no value matches empty or missing
        // data.
        val expected = if (cond.has("value") && !cond.isNull("value")) cond.optString("value") else ""
        return when (cond.optString("op")) {
            "missing" -> missing
            // existence = non-null AND non-empty, so exists:false means "has no data"
            "exists" -> !missing
            "truthy" -> truthy(v) && !missing
            "falsy" -> !truthy(v) || missing
            "eq" -> str(v) == expected
            "neq" -> str(v) != expected
            "gt" -> num(v) > num(expected)
            "lt" -> num(v) < num(expected)
            else -> true
        }
    }
    private fun truthy(v: Any?): Boolean = when (v) {
        // NaN counts as false like zero. Maps and lists count as true.
        null -> false
        is Boolean -> v
        is Number -> v.toDouble() != 0.0 && !v.toDouble().isNaN()
        is String -> v.isNotEmpty()
        else -> true
    }

    // ---------- panel blocks ----------

    class Block(val j: JSONObject) {
        val id: String get() = j.optString("id")
        val type: String get() = j.optString("type")
        /**
         * An explicit JSON null counts as absent, the same as a missing key.
         */
        fun s(name: String) = if (j.has(name) && !j.isNull(name)) j.optString(name) else null
        /**
         * A non-numeric value reads as 0 through optInt.
         */
        fun i(name: String) = if (j.has(name) && !j.isNull(name)) j.optInt(name) else null
        // optDouble yields NaN for a non-numeric value; treat that as absent.
        fun d(name: String): Double? = if (j.has(name) && !j.isNull(name)) {
            j.optDouble(name).let { if (it.isNaN()) null else it }
        } else null
        val children: List<Block> get() {
            val arr = j.optJSONArray("children") ?: return emptyList()
            // Non-object entries in children are skipped.
            return (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let(::Block) }
        }
        /** Block ids listed under `hide`. */
        val hide: Set<String> get() {
            val arr = j.optJSONArray("hide") ?: return emptySet()
            // Duplicate ids collapse into one.
            return (0 until arr.length()).map { arr.optString(it) }.toSet()
        }
    }

    /** A list path's items, truncated to the block's `limit`. */
    fun items(b: Block, ctx: Ctx): List<Any?> {
        // A blank path lists the current item or record root. A non-list gives nothing, and the
        // default limit is 5.
        val v = get(ctx, valuePath(b.s("path")).first.ifBlank { "@" }) as? List<*> ?: return emptyList()
        return v.take(b.i("limit") ?: 5)
    }
    /** A 0–1 ratio from `path` over `max_path` (or a literal `max`). */
    fun fraction(b: Block, ctx: Ctx): Float {
        val n = num(valueOf(ctx, valuePath(b.s("path")).first))
        val maxPath = b.s("max_path")
        // Without max_path the divisor is max, defaulting to 100. A numeric literal works as a
        // path through valueOf.
        val m = if (!maxPath.isNullOrBlank()) num(valueOf(ctx, valuePath(maxPath).first)) else (b.d("max") ?: 100.0)
        // A zero or non-finite divisor gives 0 instead of dividing. The result is clamped to 0–1.
        if (n.isInfinite() || n.isNaN() || m == 0.0 || m.isInfinite() || m.isNaN()) return 0f
        return min(1.0, max(0.0, n / m)).toFloat()
    }
    /** A `number`'s text: formatted value, else —. */
    fun number(b: Block, ctx: Ctx): String {
        val v = valueOf(ctx, b.s("path"))
        val fmt = b.s("format")
        // If the formats produce null, the unformatted value is shown instead.
        val out = if (!fmt.isNullOrBlank()) applyFormats(v, fmt.split("|")) ?: v else v
        return if (out == null || out == "") "\u2013" else str(out)
    }
    /** Collect every shown image under `root` into `out` with its wanted size, resolved against `ctx`. */
    fun images(root: Block, ctx: Ctx, out: MutableList<Pair<String, Int>> = ArrayList()): MutableList<Pair<String, Int>> {
        // A hidden block drops its whole subtree, so no hidden image is collected.
        if (!shown(root, ctx)) return out
        when (root.type) {
            "image" -> {
                val src = safeImage(render(root.s("src"), ctx))
                // "fill", "fit" and "l" ask for 720; every other size asks for 256.
                if (src.isNotEmpty()) out.add(src to when (root.s("size")) { "fill", "fit", "l" -> 720; else -> 256 })
            }
            "repeat" -> items(root, ctx).forEach { item -> root.children.forEach { images(it, withItem(ctx, item), out) } }
            else -> root.children.forEach { images(it, ctx, out) }
        }
        return out
    }

}
