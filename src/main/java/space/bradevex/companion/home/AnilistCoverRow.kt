/*
 * Renders one AniList entry from its JSON as a row: a cover picture, then a weighted column with
 * the title, an episode line and sometimes a progress bar. The ui.small flag shrinks the cover,
 * allows two title lines and drops the bar.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Column
import androidx.glance.layout.RowScope
import org.json.JSONObject

// ── AniList — a cover + title + "Episode N of M" + progress bar ───────────
internal class AnilistCoverRow(
    private val e: JSONObject,
    private val ui: Ui,
) {
    @Composable
    operator fun invoke(scope: RowScope) = with(scope) {
        Pic(HomeRender.s(e, "cover"), if (ui.small) 34.dp else 42.dp, circle = false, radius = 6.dp)
        HGap(8.dp)
        Column(modifier = GlanceModifier.defaultWeight()) {
            T(e.optString("title"), size = 13.sp, bold = true, maxLines = if (ui.small) 2 else 1)
            // The total is null when the entry has no episode count, so the line reads just
            // "Episode 5" rather than "Episode 5 of 12".
            val total = HomeRender.n(e, "episodes")?.toInt()
            val prog = e.optInt("progress")
            T("Episode $prog" + (total?.let { " of $it" } ?: ""), size = 11.sp, color = ui.muted)
            // Requiring a positive total keeps the division defined; progress 3 of 12 draws a bar
            // filled to 0.25.
            if (total != null && total > 0 && !ui.small) {
                Gap(3.dp); Bar(prog.toFloat() / total)
            }
        }
    }
}
