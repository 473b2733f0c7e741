/*
 * Fills a row with a compact streak label: emoji and count together at 22 sp in bold, a 6 dp gap,
 * then muted day streak text, so a streak of 5 reads as 🔥 5 day streak.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.layout.RowScope

internal class DuolingoStreakText(private val streak: Int, private val ui: Ui) {
        @Composable
        operator fun invoke(scope: RowScope) {
            T(
                "🔥 $streak",
                fontSize = 22.sp,
                color = Col(Color(0xFFFFA43A), Color(0xFFE07A00)),
                bold = true
            )
            HGap(6.dp)
            T("day streak", fontSize = 12.sp, color = ui.muted)
        }
    }
