/*
 * Lays out a countdown inside a Glance row from values the caller has already computed. The row
 * holds an optional emoji, then a label column with the value and its unit. Each text size shrinks
 * when ui.small is set.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.RowScope
import androidx.glance.layout.padding

// Countdown row: optional emoji, label, big value with its unit, and a live timer once less than a day is left.
internal class CountdownRow(
    private val emoji: String?,
    private val ui: Ui,
    private val what: String,
    private val left: Long,
    private val big: String,
    private val unit: String,
) {
@Composable operator fun RowScope.invoke() {
        // A null emoji drops both the emoji and its 8 dp gap, so the label column starts at the
        // row's edge.
        if (emoji != null) {
            T(emoji, fontSize = (if (ui.small) 22 else 30).sp)
            HGap(8.dp)
        }
        // defaultWeight lets this column take the width the emoji leaves. The timer below shows
        // only for left from 1 to 86 399 999 ms.
        Column(modifier = GlanceModifier.defaultWeight()) {
            T(what, fontSize = (if (ui.small) 12 else 14).sp, bold = true, maxLines = 2)
            Row(verticalAlignment = Alignment.Bottom) {
                T(big, fontSize = (if (ui.small) 22 else 28).sp, color = ui.accent, bold = true)
                HGap(4.dp)
                T(unit, modifier = GlanceModifier.padding(bottom = 4.dp), fontSize = 12.sp, color = ui.muted)
            }
            // 86 400 000 ms = one day
            if (left in 1L..<86_400_000L) Timer(true, countDownTo = left, size = 11.sp)
        }
    }
}
