package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import org.json.JSONObject
import kotlin.math.max

class HomeRender {

    // ── Sports ──────────────────────────────────────────────────────────────────

    /**
     * Score board: team names and logos around the score. Widths are estimated
     * as characters · size · 0.55; names are picked to fit the room that is left.
     */
    @Composable
    private fun SportsBoard(item: JSONObject, title: String, subtitle: String, col: Col, showStartTime: Boolean) {
        // The longest of a team's name and short name whose estimated width fits the budget.
        fun fits(sp: Float, team: JSONObject?, budget: Float): String? {
            // optString yields an empty string for a missing key, so the blank filter removes
            // absent names and filterNotNull only removes an absent team.
            val names = listOf(team?.optString("name"), team?.optString("short")).filterNotNull()
                .filter { it.isNotBlank() }
            // Longest first, so the full name wins whenever it fits. At 13 sp and a budget of 60,
            // 60 / 7.15 ≈ 8.4, so names of up to 8 characters fit.
            return names.sortedByDescending { it.length }.firstOrNull { it.length * sp * 0.55f <= budget }
        }

        val ui = LocalUi.current
        val usable = ui.size.width.value - (if (ui.small) 20f else 28f)
        // A race has no sides to fit, so the title stands alone beside the home logo and the
        // method stops here.
        if (isRace(item)) {
            val home = item.optJSONObject("home")
            val logo = home?.s("logo")
            Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                if (!logo.isNullOrBlank()) {
                    Pic(logo, if (showStartTime) 30.dp else 24.dp)
                    Spacer(GlanceModifier.width(6.dp))
                }
                Column(modifier = GlanceModifier.defaultWeight()) {
                    Text(
                        title, maxLines = 1,
                        style = TextStyle(color = col.chip, fontSize = (if (showStartTime) 20f else 16f).sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Start),
                        modifier = GlanceModifier.fillMaxWidth(),
                    )
                    if (subtitle.isNotEmpty()) {
                        Text(subtitle, maxLines = 1, style = TextStyle(color = col.text, fontSize = 11.sp, textAlign = TextAlign.Start), modifier = GlanceModifier.fillMaxWidth())
                    }
                }
            }
            return
        }
        val nameSp = 13f
        // Titles longer than 6 characters fall back to the name size so they stay on one line.
        val scoreSp = if (title.length > 6) 13f else if (showStartTime) 26f else 20f
        // Score column width, e.g. title "2 - 1" at 20 sp gives 5 · 20 · 0.55 = 55 and subtitle
        // "FT" gives 2 · 11 · 0.55 = 12.1, so max plus 12 is 67.
        val scoreW = max(title.length * scoreSp * 0.55f, subtitle.length * 11f * 0.55f) + 12f
        val logoPx = if (showStartTime) 30f else if (ui.small) 22f else 24f
        val room = usable - scoreW
        // Per side: with a logo and a gap beside the name, or the name alone.
        val trial = (room - 2 * logoPx - 12f) / 2
        val full = room / 2
        var fTitle: String? = null
        var fSub: String? = null
        var inline = true
        // On small tiles no names are fitted, so both stay null and render empty, while inline
        // stays true and the logos still show.
        if (!ui.small) {
            val a = fits(nameSp, item.optJSONObject("home"), trial)
            val b = fits(nameSp, item.optJSONObject("away"), trial)
            val c = fits(nameSp, item.optJSONObject("home"), full)
            val d = fits(nameSp, item.optJSONObject("away"), full)
            // Both names must fit the same width, or the sides would differ. If they fit beside
            // logos, keep the logos. Otherwise drop the logos for the full width. Otherwise keep
            // the logos and let fitName shorten the names.
            if (a != null && b != null) {
                fTitle = a
                fSub = b
            } else if (c != null && d != null) {
                fTitle = c
                fSub = d
                inline = false
            } else {
                fTitle = fitName(item.optJSONObject("home"), trial, nameSp)
                fSub = fitName(item.optJSONObject("away"), trial, nameSp)
            }
        }
        Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Logos sit beside the names only while both names fit the tighter width.
            val homeLogo = item.optJSONObject("home")?.optString("logo")
            val awayLogo = item.optJSONObject("away")?.optString("logo")
            if (inline && !homeLogo.isNullOrBlank()) Pic(homeLogo, logoPx.dp)
            Text(fTitle.orEmpty(), maxLines = 1, style = TextStyle(color = col.text, fontSize = nameSp.sp, textAlign = TextAlign.Start), modifier = GlanceModifier.defaultWeight())
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(title, maxLines = 1, style = TextStyle(color = col.chip, fontSize = scoreSp.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center))
                if (subtitle.isNotEmpty()) {
                    Text(subtitle, maxLines = 1, style = TextStyle(color = col.text, fontSize = 11.sp, textAlign = TextAlign.Center))
                }
            }
            Text(fSub.orEmpty(), maxLines = 1, style = TextStyle(color = col.text, fontSize = nameSp.sp, textAlign = TextAlign.End), modifier = GlanceModifier.defaultWeight())
            if (inline && !awayLogo.isNullOrBlank()) Pic(awayLogo, logoPx.dp)
        }
    }

    @Composable
    private fun Logo(url: String?, size: Dp) {
        val ui = LocalUi.current
        // When no bitmap comes back, a spacer of the same size holds the logo's place so the row
        // does not shift.
        val cappedPx = ui.px(size).coerceAtMost(720)
        if (url != null && HomeImages.bitmap(ui.context, url, cappedPx, HomeImages.Shape.ROUNDED) != null) {
            Pic(url, size, topPad = 4.dp)
        } else {
            Spacer(GlanceModifier.size(size))
        }
    }

    // ── Goals ───────────────────────────────────────────────────────────────────

    /** The number of goal lines the sports tile has room for. Zero means no goals row at all. */
    private fun linesLeft(ui: Ui, big: Boolean): Int {
        // Not small and big gives 28 + 28 + 52 + 6 = 114; at 200 tall, (200 − 114) / 15.5 ≈ 5.5,
        // so 5 lines.
        val used = (if (ui.small) 20f else 28f) + (if (ui.small) 0f else 28f) + (if (big) 52f else 40f) + 6f
        return ((ui.size.height.value - used) / 15.5f).toInt().coerceAtLeast(0)
    }

    /** The goals of both teams side by side, cut to the given number of lines. */
    @Composable
    private fun SportsGoals(scope: ColumnScope, item: JSONObject, lines: Int) {
        // A list over budget ends in a '+N more' line.
        fun cut(lines: Int, rows: List<String>): List<String> =
            if (rows.size > lines) rows.take(lines - 1) + "+${rows.size - lines + 1} more" else rows

        val ui = LocalUi.current
        if (lines <= 0) return
        val (h, a) = goals(item)
        if (h.isEmpty() && a.isEmpty()) return
        Gap(4.dp)
        Row(modifier = GlanceModifier.fillMaxWidth()) {
            val goalSp = if (ui.small) 11f else 12f
            // With 5 goals and 3 lines the column shows 2 goals and "+3 more". With 1 line it
            // shows only the "+N more" line.
            Text(
                cut(lines, h).joinToString("\n"), maxLines = lines,
                style = TextStyle(fontSize = goalSp.sp, textAlign = TextAlign.Start),
                modifier = GlanceModifier.defaultWeight(),
            )
            Text(
                cut(lines, a).joinToString("\n"), maxLines = lines,
                style = TextStyle(fontSize = goalSp.sp, textAlign = TextAlign.End),
                modifier = GlanceModifier.defaultWeight(),
            )
        }
    }

    /** Goal lines of the side with the most goals. */
    private fun goalRows(m: JSONObject): Int { val (h, a) = goals(m); return max(h.size, a.size) }

}
