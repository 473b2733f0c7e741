/*
 * Fills a row with the large streak figure: a fire emoji at 22 sp, a 4 dp gap, then the streak
 * count at 28 sp in bold, with two orange shades passed to Col.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.layout.RowScope

internal class DuolingoStreakRow(private val streak: Int) {
        @Composable
        operator fun invoke(scope: RowScope) {
            T("🔥", fontSize = 22.sp)
            HGap(4.dp)
            T(
                streak.toString(),
                fontSize = 28.sp,
                color = Col(Color(0xFFFFA43A), Color(0xFFE07A00)),
                bold = true
            )
        }
    }
