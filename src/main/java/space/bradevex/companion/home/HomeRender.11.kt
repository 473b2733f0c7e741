package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import org.json.JSONObject

/**
 * Renderers for the widget body kinds, plus the fallback that lays out
 * arbitrary widget configs.
 */
object HomeRender {

    // Shows, in order of preference: a live match, a recent result, the next
    // fixture, or the last result.
    @Composable
    private fun Sports(scope: ColumnScope, source: Source, obj: JSONObject) {
        if (problemShown(scope, source, obj)) return
        val ui = LocalUi.current
        val sports = obj.optJSONObject("sports") ?: return Empty(scope, source, obj, "Pick a team in Bradevex.")
        val title = source.title.ifBlank {
            sports.optJSONObject("team")?.optString("name")?.takeIf { it.isNotBlank() } ?: "Sports"
        }
        val provider = sports.optString("source").ifBlank { "FotMob" }
        // With no `_fetched` time, the clock is worked out from the current time.
        val fetched = obj.optLong("_fetched", System.currentTimeMillis())
        val live = sports.optJSONObject("live")
        val last = sports.optJSONObject("last")
        val next = objects(sports.optJSONArray("next"), 5)
        val recent = last != null && last.optBoolean("recent")
        val big = ui.tall && ui.wide
        val budget = linesLeft(ui, big)
        // The stale warning is shown only on tall widgets, where there is a spare line for it.
        val stale = ui.tall && sports.optBoolean("stale")
        // The stale warning takes one line of its own.
        var left = if (stale) budget - 1 else budget
        when {
            live != null -> {
                Header(title, "\u25cf Live \u00b7 $provider")
                // Races have no score or match clock, so their status text takes the score slot.
                val score = if (isRace(live)) live.optString("status_text") else scoreOf(live)
                SportsBoard(live, score, if (isRace(live)) "" else clockOf(live, fetched), ui.good, big)
                if (!ui.small) {
                    val goals = minOf(goalRows(live), left)
                    SportsGoals(scope, live, goals)
                    left -= goals
                }
                // The last play can wrap to two lines (`maxLines = 2`), so two lines must remain.
                if (left >= 2) {
                    live.optJSONObject("situation")?.s("last_play")?.let { play ->
                        Gap(4.dp)
                        T(play, size = 11.sp, color = ui.muted, maxLines = 2)
                        left -= 2
                    }
                }
                if (left >= 1) {
                    val parts = if (ui.wide) listOfNotNull(live.s("league"), live.s("venue"))
                        else listOfNotNull(live.s("league"))
                    parts.joinToString(" \u00b7 ").takeIf { it.isNotBlank() }?.let { meta ->
                        Gap(4.dp)
                        T(meta, size = 11.sp, color = ui.muted)
                    }
                }
            }
            last != null && recent -> {
                Header(title, provider)
                // With no known winner, a finished race still reads "Finished".
                val status = if (isRace(last)) raceWinner(last)?.let { "Won by $it" } ?: "Finished"
                    else last.optString("status_text").ifBlank { "Full time" }
                val score = if (isRace(last)) "" else scoreOf(last)
                SportsBoard(last, score, status, ui.muted, big)
                // Keep one line free for the next fixture when there is room.
                val nextRow = if (next.isNotEmpty() && left >= 2) 1 else 0
                if (!ui.small && !isRace(last)) {
                    // The goal list may only use lines not held back for the next-fixture row.
                    val goals = minOf(goalRows(last), left - nextRow)
                    SportsGoals(scope, last, goals)
                    // `goals` is negative when `left` already is. The clamp keeps it from adding
                    // lines back to the budget.
                    left -= goals.coerceAtLeast(0)
                }
                if (left - nextRow >= 1) {
                    last.optJSONObject("potm")?.s("name")?.let { potm ->
                        Gap(2.dp)
                        T("\u2b50 $potm", size = 11.sp, color = ui.muted)
                        left--
                    }
                }
                // This is checked again because the goals and player-of-the-match lines may have
                // used up the reserved line.
                if (nextRow == 1 && left >= 1) {
                    val upcoming = next.first()
                    Gap(4.dp)
                    T("NEXT \u00b7 ${listLine(ui, upcoming)}", size = 11.sp, color = ui.muted)
                }
            }
            next.isNotEmpty() -> {
                val upcoming = next.first()
                Header(title, provider)
                val (day, time) = kickoffParts(upcoming.optLong("start"))
                // For races, day and time share the score slot; for matches, time is the main
                // figure and day goes in the status.
                SportsBoard(upcoming, if (isRace(upcoming)) "$day $time" else time, if (isRace(upcoming)) "" else day,
                    ui.muted, big)
                if (last != null && left >= 1) {
                    Gap(6.dp)
                    T("LAST \u00b7 ${listLine(ui, last, true)}", size = 11.sp, color = ui.muted)
                    left--
                }
                // `take` throws on a negative count, and `left` can be negative when a stale line
                // was reserved from a budget of zero.
                for (match in next.drop(1).take(left.coerceAtLeast(0))) {
                    Gap(3.dp)
                    T(listLine(ui, match), size = 11.sp, color = ui.muted)
                }
            }
            last != null -> {
                Header(title, provider)
                val score = if (isRace(last)) "" else scoreOf(last)
                val status = if (isRace(last)) raceWinner(last)?.let { "Won by $it" } ?: ""
                    else last.optString("status_text")
                SportsBoard(last, score, status, ui.muted, big)
            }
            else -> Empty(scope, source, obj, "No matches coming up.")
        }
        if (stale) {
            Gap(4.dp)
            T(sports.optString("error"), size = 10.sp, color = ui.warn)
        }
    }

    @Composable
    private fun Generic(scope: ColumnScope, source: Source, obj: JSONObject) {
        if (problemShown(scope, source, obj)) return
        val b = LocalUi.current
        Header(title(source, obj), null, null, true)
        val lines = mutableListOf<Pair<String, String>>()
        genericCollect(lines, obj)
        // Config values follow the top-level ones, so the top-level keys fill the row limit first;
        // a key present in both can show twice.
        genericCollect(lines, obj.optJSONObject("config"))
        if (lines.isEmpty()) {
            T("Open Bradevex to see this widget.", size = 12.sp, color = b.muted, maxLines = 2)
            return
        }
        // Tall widgets show up to 6 rows, short ones up to 3.
        lines.take(if (b.tall) 6 else 3).forEach { (k, v) ->
            Row(GlanceModifier.fillMaxWidth().padding(vertical = 1.dp)) {
                T("$k  ", size = 11.sp, color = b.muted)
                T(v, GlanceModifier.defaultWeight(), 11.sp, b.fg, maxLines = 1)
            }
        }
    }

    // Plain values become label/value rows; blank strings and links are skipped.
    private fun genericCollect(out: MutableList<Pair<String, String>>, obj: JSONObject?) {
        if (obj == null) return
        // These keys identify the widget or already appear in the header.
        val skip = setOf("id", "type", "title")
        val keys = obj.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            if (k in skip) continue
            val v = obj.opt(k)
            when {
                v is String && v.isNotBlank() && !v.startsWith("http") -> out.add(k to v)
                v is Number || v is Boolean -> out.add(k to Kit.str(Kit.plain(v)))
            }
        }
    }
}
