/*
 * Renders a compact now-playing layout into a row, sizing the art from the available height.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Column
import androidx.glance.layout.RowScope

internal class NowPlayingTrackSmall(private val ui: Ui, private val track: Live.Track) {
    @Composable
    operator fun invoke(rs: RowScope) {
        // Art is the height minus 24dp, clamped to 36–64dp: a 100dp height gives 64dp, and a 50dp
        // height gives 36dp.
        val art = (ui.size.height - 24.dp).coerceIn(36.dp, 64.dp)
        Pic(track.art, art, radius = 8.dp)
        HGap(8.dp)
        Column(with(rs) { GlanceModifier.defaultWeight() }) {
            T(track.title, size = 13.sp, bold = true, max = 2)
            T(track.artist, size = 11.sp, color = ui.muted)
        }
    }
}
