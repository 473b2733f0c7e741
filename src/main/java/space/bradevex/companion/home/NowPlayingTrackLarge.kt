/*
 * Renders the detailed now-playing layout into a row: rounded cover art, then a column with an
 * uppercased label, title, artist and progress.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Column
import androidx.glance.layout.RowScope

internal class NowPlayingTrackLarge(
    private val track: Live.Track, private val art: Dp, private val label: String,
    private val ui: Ui, private val pos: Long?, private val dur: Long?,
) {
    @Composable
    operator fun invoke(rs: RowScope) {
        Pic(track.art, art, radius = 10.dp)
        HGap(12.dp)
        // The weight comes from the caller's RowScope, letting the column take the width left
        // after the art and gap.
        Column(with(rs) { GlanceModifier.defaultWeight() }) {
            T(label.uppercase(), size = 9.sp, color = ui.muted, bold = true)
            T(track.title, size = 15.sp, bold = true)
            T(track.artist, size = 12.sp, color = ui.muted)
            HomeRender.Progress(track, pos, dur)
        }
    }
}
