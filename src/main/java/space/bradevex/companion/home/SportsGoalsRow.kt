/*
 * Shows two scorer lists side by side in weighted columns that take equal width, with an 8dp gap
 * between them. The same row limit goes through cut for each side separately, so the two sides can
 * end up with different lengths.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.RowScope
import androidx.glance.text.TextAlign

/** Home scorers on the left, away scorers on the right, each limited by [cut] to [rows]. */
@Composable
internal fun RowScope.SportsGoalsRow(
    h: List<String>,
    rows: Int,
    ui: Ui,
    a: List<String>,
    cut: (Int, List<String>) -> List<String>,
) {
    Column(GlanceModifier.defaultWeight()) {
        // Each entry is drawn at 11sp in the muted colour, in the order cut returns them.
        cut(rows, h).forEach { T(it, size = 11.sp, color = ui.muted) }
    }
    HGap(8.dp)
    // The away column is aligned to the end, and so is its text, so the names line up on the right
    // edge.
    Column(GlanceModifier.defaultWeight(), horizontalAlignment = Alignment.End) {
        cut(rows, a).forEach { T(it, size = 11.sp, color = ui.muted, align = TextAlign.End) }
    }
}
