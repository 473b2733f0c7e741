/*
 * Fills a row with the idle state: a muted note glyph beside a title and a hint.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.layout.Column
import androidx.glance.layout.RowScope

internal class NothingPlayingRow(private val ui: Ui) {
    @Composable
    operator fun invoke(rs: RowScope) {
        T("♪", size = 26.sp, color = ui.muted)
        HGap(10.dp)
        // The column has no weight, so it only takes the width of its content.
        Column {
            T("Nothing playing", size = 15.sp, bold = true)
            T("Play something on your computer or Spotify", size = 12.sp, color = ui.muted, max = 2)
        }
    }
}
