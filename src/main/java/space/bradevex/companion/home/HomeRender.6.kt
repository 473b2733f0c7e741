package space.bradevex.companion.home

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import java.time.LocalDate
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

class HomeRender {

    // ─── GitHub: commit-calendar heatmap image ──────────────────────────────────

    @Composable
    private fun Github(scope: ColumnScope, s: Source, d: JSONObject) {
        if (scope.problemShown(s, d)) return
        val ui = localUi.current
        val days = d.optJSONArray("days") ?: JSONArray()
        val total = d.n("total")?.toLong()

        Header(title(s, d), d.s("username")?.let { "@$it" })
        Row(verticalAlignment = Alignment.Bottom) {
            // A missing total shows as a dash.
            T(total?.let { Kit.compact(it.toDouble()) } ?: "—", size = 24.sp)
            Spacer(GlanceModifier.width(6.dp))
            T("contributions this year", size = 11.sp, color = ui.muted)
        }
        Gap(6.dp)
        val w = ui.size.width - (if (ui.small) 20 else 28).dp
        // The space left under the header is kept between 24 and 120 dp.
        val h = (ui.size.height - (if (ui.small) 70 else 92).dp).coerceIn(24.dp, 120.dp)
        val grid = grid(ui, days, ui.px(w), ui.px(h))
        if (grid != null) {
            Image(
                ImageProvider(grid), "Contribution graph",
                modifier = GlanceModifier.width(w).height((grid.height / ui.density).dp),
                contentScale = ContentScale.Fit,
            )
        }
    }

    /** GitHub-style cell grid as a bitmap: a faint foreground cell for level 0 and an accent alpha
     *  scale for levels 1..4. The column count is clamped to 4..53 weeks. */
    private fun grid(ui: Ui, days: JSONArray, w: Int, h: Int): Bitmap? {
        // Below 20×10 px nothing useful can be drawn, so no image is shown.
        if (days.length() == 0 || w < 20 || h < 10) return null
        // The cell size takes whichever fits: 7 rows down or 26 weeks across. For example, w = 300
        // and h = 70 give cell = min(10, 11.5) = 10, so 30 weeks fit.
        val cell = min(h / 7f, w / 26f) // nominal cell; gap = 18%, clamp the column count to fit
        val weeks = (w / cell).toInt().coerceIn(4, 53)
        // If the last entry is missing or its date does not parse, row 6 is used, so the newest
        // day sits at the bottom of the last column.
        val last = runCatching { LocalDate.parse(days.optJSONObject(days.length() - 1).optString("d")) }
            .map { it.dayOfWeek.value % 7 } // 0 = Sunday row
            .getOrDefault(6)
        // createBitmap rejects a zero width or height, so both are kept at least 1 px.
        val bmp = Bitmap.createBitmap((weeks * cell).toInt().coerceAtLeast(1), (7 * cell).toInt().coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val base = Color(ui.now(ui.accent))
        val palette = listOf(
            Color(ui.now(ui.fg)).copy(alpha = if (ui.dark) 0.10f else 0.08f),
            base.copy(alpha = 0.35f), base.copy(alpha = 0.55f), base.copy(alpha = 0.78f), base,
        )
        val gap = cell * 0.18f
        // Walk back from the last cell (the last day's row in the last column) until the grid is full.
        val total = (weeks - 1) * 7 + last
        for (i in 0 until days.length()) {
            val cellIndex = total - i
            // Days older than the first cell have no room and are dropped.
            if (cellIndex < 0) break
            // A null entry still uses up its cell, so the days after it stay on their real
            // weekday.
            val day = days.optJSONObject(days.length() - 1 - i) ?: continue
            // A missing or out-of-range level is clamped to 0..4 before it indexes the five-colour
            // palette.
            paint.color = palette[day.optInt("l").coerceIn(0, 4)].toArgb()
            val x = (cellIndex / 7) * cell
            val y = (cellIndex % 7) * cell
            canvas.drawRoundRect(
                RectF(x + gap / 2, y + gap / 2, x + cell - gap / 2, y + cell - gap / 2),
                cell * 0.22f, cell * 0.22f, paint,
            )
        }
        return bmp
    }

    // ─── Monkeytype ─────────────────────────────────────────────────────────────

    @Composable
    private fun Monkeytype(scope: ColumnScope, s: Source, d: JSONObject) {
        if (scope.problemShown(s, d)) return
        val ui = localUi.current
        val bests = d.optJSONArray("bests").objects(10)
        val stats = d.optJSONObject("stats")

        if (bests.isEmpty()) return Empty(scope, s, d, "No personal bests yet.")
        // The 60s best is preferred, then 15s, then the first entry. first() cannot fail because
        // the list was checked for empty just above.
        val headline = bests.firstOrNull { it.optString("label") == "60s" }
            ?: bests.firstOrNull { it.optString("label") == "15s" } ?: bests.first()

        if (ui.small) {
            T(headline.optString("label") + " best", size = 11.sp, color = ui.muted)
            Row(verticalAlignment = Alignment.Bottom) {
                T("${headline.optInt("wpm")}", size = 26.sp)
                Spacer(GlanceModifier.width(3.dp))
                T("wpm", size = 11.sp, color = ui.muted)
            }
            T("${headline.optInt("acc")}% acc", size = 11.sp, color = ui.muted)
            return
        }

        Header(title(s, d), d.optJSONObject("config")?.s("username"))
        Row(modifier = GlanceModifier.fillMaxWidth()) {
            // Tall widgets show four bests and others show two. The first one is drawn larger.
            bests.take(if (ui.tall) 4 else 2).forEachIndexed { i, b ->
                Column(modifier = GlanceModifier.defaultWeight(), horizontalAlignment = Alignment.Horizontal.Start) {
                    Row(verticalAlignment = Alignment.Bottom) {
                        T("${b.optInt("wpm")}", size = if (i == 0) 24.sp else 19.sp)
                        Spacer(GlanceModifier.width(3.dp))
                        T("wpm", size = 10.sp, color = ui.muted)
                    }
                    T("${b.optString("label")} · ${b.optInt("acc")}%", size = 10.sp, color = ui.muted)
                }
            }
        }
        if (ui.tall && stats != null) {
            Gap(8.dp)
            val tests = stats.optInt("tests"); val hours = stats.optInt("hours"); val streak = stats.optInt("streak")
            // The streak part is left out when there is no streak.
            val streakPart = if (streak > 0) " · $streak day streak" else ""
            T("$tests tests · $hours h typing$streakPart", size = 12.sp, color = ui.muted)
        }
    }

    // ─── Duolingo ───────────────────────────────────────────────────────────────

    @Composable
    private fun Duolingo(scope: ColumnScope, s: Source, d: JSONObject) {
        if (scope.problemShown(s, d)) return
        val ui = localUi.current
        val streak = d.optInt("streak")
        if (ui.small) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                T("🔥", size = 18.sp)
                Spacer(GlanceModifier.width(4.dp))
                T("$streak", size = 24.sp)
            }
            T("day streak", size = 11.sp, color = ui.muted)
            T("${Kit.compact(d.optDouble("total_xp"))} XP", size = 11.sp, color = ui.muted)
            return
        }
        Header(title(s, d), d.s("username"))
        Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            T("🔥", size = 16.sp)
            Spacer(GlanceModifier.width(3.dp))
            T("$streak", size = 15.sp)
            Spacer(GlanceModifier.width(12.dp))
            T("⭐", size = 16.sp)
            Spacer(GlanceModifier.width(3.dp))
            T(Kit.compact(d.optDouble("total_xp")), size = 15.sp)
            d.s("league")?.let { league ->
                Spacer(GlanceModifier.width(8.dp))
                T("· $league", size = 11.sp, color = ui.muted)
            }
        }
        if (ui.tall) {
            Gap(8.dp)
            for (course in d.optJSONArray("courses").objects(4)) {
                Row(modifier = GlanceModifier.fillMaxWidth().padding(vertical = 2.dp)) {
                    Column(modifier = GlanceModifier.defaultWeight()) {
                        T(course.optString("title"), size = 12.sp)
                    }
                    T("${Kit.compact(course.optDouble("xp"))} XP", size = 12.sp, color = ui.muted)
                }
            }
        }
    }

}
