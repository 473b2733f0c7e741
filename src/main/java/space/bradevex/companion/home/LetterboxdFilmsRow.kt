/*
 * Lays out up to count films side by side. Each film is a column of width w that holds a poster of
 * width pw and one caption line, and ui.open is given the film's url for that column. The stars
 * from letterboxdStars are shown when not blank; otherwise the caption falls back to the year.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.RowScope
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.TextAlign
import org.json.JSONObject

/** [letterboxdStars] turns a film's rating into its star text. */
@Composable
internal fun RowScope.LetterboxdFilmsRow(
    films: List<JSONObject>,
    count: Int,
    w: Dp,
    ui: Ui,
    pw: Dp,
    letterboxdStars: (Double?) -> String,
) {
    // When films has fewer than count entries, only those films get columns.
    films.take(count).forEachIndexed { i, f ->
        // The gap is padding, not a view of its own, as a row holds at most ten views.
        Box(GlanceModifier.padding(start = if (i > 0) 6.dp else 0.dp)) {
            Column(
                modifier = GlanceModifier.width(w).then(ui.open(HomeRender.s(f, "url"))),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                WidePic(HomeRender.s(f, "poster"), width = pw, aspect = 2f / 3f, radius = 4.dp)
                val stars = letterboxdStars(HomeRender.n(f, "rating"))
                T(
                    stars.ifBlank { HomeRender.s(f, "year") ?: "" },
                    size = 10.sp,
                    color = Col(Color(0xFF40BCF4), Color(0xFF0B7FB0)),
                    align = TextAlign.Center,
                )
            }
        }
    }
}
