package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.text.FontWeight
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * Draws the home widget's facets from the companion's home data.
 *
 * Each facet is written once and reflowed for roomier watches through `ui.wide`.
 */
internal class HomeRender {

    @Composable
    private fun Phone(scope: ColumnScope, source: Source, d: JSONObject) {
        val ui = LocalUi.current
        val phone = d.optJSONObject("phone")
        if (phone == null) {
            Empty(scope, source, d, "Turn on syncing in the app to show your phone here.")
            return
        }
        val bat = phone.n("battery")?.toInt()
        Header(phone.s("label") ?: title(source, d))
        Row(verticalAlignment = Alignment.CenterVertically) {
            GIcon(
                when {
                    // Charging takes priority over the level icon. Small layouts always use the
                    // low battery icon when a level is known.
                    phone.optBoolean("charging") -> GIcons.Bolt
                    bat == null -> GIcons.PhoneFilled
                    ui.small -> GIcons.BatteryLow
                    else -> GIcons.battery(bat)
                },
                if (bat != null && bat <= 15) ui.bad else ui.good,
                if (ui.small) 12.dp else 18.dp,
            )
            Text(
                if (bat == null) when {
                    phone.optBoolean("charging") -> "Charging"
                    phone.optJSONArray("apps").isGame -> "On the carousel"
                    else -> "Phone ready"
                } else "$bat%",
                color = ui.fg, style = fs(if (ui.small) 13 else 20, FontWeight.SemiBold),
                maxLines = 1,
            )
        }
        // Charge as a bar, red at 15% and below.
        Bar((bat ?: 0) / 100f, if (bat != null && bat <= 15) ui.bad else ui.good)
        if (!ui.small) {
            Gap(4.dp)
            val warm = phone.n("temperature_c")?.let { "%.0f°C".format(it) }
            T(
                listOfNotNull(
                    if (phone.optBoolean("charging")) "Charging" else "On battery",
                    warm,
                    "Battery saver".takeIf { phone.optBoolean("battery_saver") },
                ).joinToString(" · "),
                size = 11.sp, color = ui.muted,
            )
        }
    }

    @Composable
    private fun Calendar(scope: ColumnScope, source: Source, d: JSONObject) {
        val ui = LocalUi.current
        val now = System.currentTimeMillis()
        val phone = d.optJSONObject("phone")
        val all = phone?.optJSONArray("calendar").objects(25)
            // An event stays listed until it ends.
            .filter { it.optLong("end_ms") > now }

        Header(title(source, d))
        if (all.isEmpty()) {
            T("Nothing coming up", size = 13.sp, color = ui.muted)
            return
        }
        // As many 38dp rows as the height leaves room for, between one and six.
        val rowDp = 38.dp
        // 40dp is kept for the header: a height of 200 gives (200 - 40) / 38 = 4 rows.
        val capacity = ((ui.size.height.value - 40) / rowDp.value).toInt().coerceIn(1, 6)
        for (e in all.take(capacity)) {
            val start = e.optLong("start_ms")
            // An event that has started but not yet ended shows "Now" and an accent dot.
            val isNow = start <= now
            Row(GlanceModifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                Dot(if (isNow) ui.accent else ui.muted)
                Gap(4.dp)
                Column(GlanceModifier.defaultWeight()) {
                    Text(
                        e.optString("summary").ifBlank { "(no title)" }, maxLines = 1,
                        style = fs(if (ui.small) 13 else 18, FontWeight.Medium),
                    )
                    // A start of zero or less is shown as all day.
                    val kick = if (start <= 0L) "All day"
                    else DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(start))
                    val dur = e.optString("duration")
                    Text(
                        if (isNow) "Now" else listOfNotNull(
                            kick,
                            dur.takeIf { it.isNotBlank() && it != "all day" },
                            e.optString("location").takeIf { it.isNotBlank() },
                        ).joinToString(" · "),
                        style = fs(if (ui.small) 9 else 11), color = ui.muted, maxLines = 1,
                    )
                }
            }
        }
    }

    private fun scoreOf(m: JSONObject): String {
        val home = m.optJSONObject("home")?.s("score") ?: "–"
        val away = m.optJSONObject("away")?.s("score") ?: "–"
        return "$home–$away"
    }

    private fun clockOf(m: JSONObject, fetched: Long): String {
        if (m.optString("status") == "break") {
            val raw = m.optString("status_text")
            val label = when {
                // "HT", or any text with "half" in it, becomes "Half time".
                raw.equals("HT", true) || raw.contains("half", true) -> "Half time"
                raw.isNotBlank() -> raw
                else -> "Break"
            }
            return label
        }
        val c = m.optJSONObject("clock") ?: return m.optString("status_text")
        // A stopped clock shows its own text, else the match's status text.
        if (!c.optBoolean("running")) return c.optString("text").ifBlank { m.optString("status_text") }
        // Time since the fetch is added in seconds and held to 0..600, so an old fetch moves the
        // clock by at most ten minutes.
        val ageMin = ((System.currentTimeMillis() - fetched) / 1000).coerceIn(0, 600)
        // Counting starts at 1: 2700 seconds plus 30 gives 2730 / 60 + 1 = 46, shown as "46'".
        val total = ((c.optLong("seconds") + ageMin) / 60 + 1).toInt()
        val cap = c.optInt("max", 90)
        // Past the cap the extra time is shown as added time: with max 90 and a total of 93 this
        // gives "90+3'".
        return if (total > cap) "$cap+${total - cap}'" else "$total'"
    }

    private fun kickoffParts(ms: Long): Pair<String, String> {
        // kickoff() split into its day part and its time.
        val full = kickoff(ms)
        val time = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(ms))
        // Taking off " time" leaves "Today", "Tomorrow", a weekday or a date. It leaves "" when
        // there is no kickoff.
        return full.removeSuffix(" $time") to time
    }

    private fun kickoff(ms: Long): String {
        // A zero or negative time means no kickoff is known.
        if (ms <= 0) return ""
        // Day and year in the device's zone.
        fun cal(t: Long) = Calendar.getInstance().apply { timeInMillis = t }
            .let { it.get(Calendar.DAY_OF_YEAR) to it.get(Calendar.YEAR) }
        val today = cal(System.currentTimeMillis())
        val kickoff = cal(ms)
        val time = DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(ms))
        // This is fractional days from now. Kickoffs in the past that are not today get the date
        // form.
        val days = (ms - System.currentTimeMillis()) / 86_400_000.0
        return when {
            kickoff == today -> "Today $time"
            // "Tomorrow" needs the next day of the year and at most 1.5 days ahead.
            days in 0.0..1.5 && kickoff.first == today.first + 1 -> "Tomorrow $time"
            days in 0.0..6.0 -> SimpleDateFormat("EEE", Locale.getDefault()).format(Date(ms)) + " $time"
            else -> SimpleDateFormat("d MMM", Locale.getDefault()).format(Date(ms)) + " $time"
        }
    }

    private fun goals(m: JSONObject): Pair<List<String>, List<String>> {
        // Insertion order keeps scorers in the order they first scored.
        val home = LinkedHashMap<String, MutableList<String>>()
        val away = LinkedHashMap<String, MutableList<String>>()
        val events = m.optJSONArray("events").objects(40)
            .filter { it.optString("type").let { t -> t == "goal" || t == "score" } }
        for (e in events) {
            var side = e.optString("side")
            // An own goal counts for the other side. Any side other than "home" then becomes
            // "home".
            if (e.optBoolean("own_goal")) side = if (side == "home") "away" else "home"
            // The surname when there is one, the name when there isn't.
            val player = e.optString("player").trim().split(" ")
                .let { parts -> if (parts.size > 1) parts.drop(1).joinToString(" ") else parts.first() }
                .ifBlank { e.optString("what").ifBlank { "Score" } }
            val target = if (side == "home") home else away
            // Repeat scorers share one entry, so two goals give "Souza 12, 67".
            target.getOrPut(player) { mutableListOf() }.add(e.optString("minute"))
        }
        fun fmt(m: Map<String, List<String>>) = m.map { (p, mins) -> "$p " + mins.joinToString(", ") }
        return fmt(home) to fmt(away)
    }

    /**
     * The longest of the side's names that fits [roomDp] at [sizeSp]; the
     * shortest when none fits.
     */
    private fun fitName(t: JSONObject?, roomDp: Float, sizeSp: Float): String? {
        if (t == null) return null
        // Width is estimated at 0.55 of the font size per character: at 12sp a character counts as
        // 6.6dp, so 60dp of room fits names of up to 9 characters.
        val charDp = sizeSp * 0.55f
        val candidates = listOf(t.optString("name"), t.optString("short"), t.optString("abbr"))
            .filter { it.isNotBlank() }.distinct()
            .sortedByDescending { it.length }
        // Candidates run longest first, so the first that fits is the longest that fits. With none
        // fitting, the last one is the shortest. Blank or repeated names are dropped first.
        return candidates.firstOrNull { it.length * charDp <= roomDp } ?: candidates.lastOrNull()
    }

    /** The race's short name, else its name, else the home side's name. */
    internal fun raceName(m: JSONObject): String =
        m.optString("short_name")
            .ifBlank { m.optString("name") }
            .ifBlank { m.optJSONObject("home")?.optString("name").orEmpty() }

    private fun isRace(m: JSONObject?) = m?.optString("sport") == "racing"

    /** The first name in the race's order, if there is one. */
    private fun raceWinner(m: JSONObject): String? =
        m.optJSONObject("situation")?.optJSONArray("order")?.optJSONObject(0)
            ?.optString("name")?.takeIf { it.isNotBlank() }

    private fun shortName(t: JSONObject?) = listOf(t?.optString("short"), t?.optString("name"))
        .mapNotNull { it?.ifBlank { null } }.minByOrNull { it.length } ?: ""

    /** The most compact name a side has: its abbreviation, else [shortName]. */
    private fun tinyName(t: JSONObject?): String =
        t?.optString("abbr")?.ifBlank { null } ?: shortName(t)

    private fun listLine(ui: Ui, m: JSONObject, last: Boolean = false): String {
        // Finished entries carry no time stamp. They show a score or a winner instead.
        val stamp = if (last) "" else {
            val k = m.optLong("start")
            if (ui.wide) kickoff(k) else kickoffParts(k).first
        }
        val body = when {
            // Narrow layouts drop " GP" and keep only the winner's last word.
            isRace(m) && !ui.wide -> raceName(m).removeSuffix(" GP") +
                if (last) raceWinner(m)?.let { ": " + it.substringAfterLast(' ') }.orEmpty() else ""
            isRace(m) -> raceName(m) +
                if (last) raceWinner(m)?.let { ": won by $it" }.orEmpty() else ""
            !ui.wide -> tinyName(m.optJSONObject("home")) + " " +
                (if (last) scoreOf(m) else "v") + " " + tinyName(m.optJSONObject("away"))
            else -> line(m, withScore = last)
        }
        // A blank stamp is dropped, so the line never starts with " · ".
        return listOf(stamp, body).filter { it.isNotBlank() }.joinToString(" · ")
    }

    private fun line(m: JSONObject, withScore: Boolean = false): String =
        if (isRace(m)) {
            raceName(m) + if (withScore) raceWinner(m)?.let { ": won by $it" }.orEmpty() else ""
        } else {
            shortName(m.optJSONObject("home")) + " " + (if (withScore) scoreOf(m) else "v") + " " +
                shortName(m.optJSONObject("away"))
        }
}
