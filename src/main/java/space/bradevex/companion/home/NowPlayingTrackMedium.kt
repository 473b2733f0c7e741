/*
 * Renders a mid-sized now-playing layout into a row: cover art of a caller-chosen size with 12dp
 * corners, beside a weighted column of title and artist.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Column
import androidx.glance.layout.RowScope

internal class NowPlayingTrackMedium(private val track: Live.Track, private val art: Dp, private val ui: Ui) {
    @Composable
    operator fun invoke(rs: RowScope) {
        Pic(track.art, art, radius = 12.dp)
        HGap(12.dp)
        Column(with(rs) { GlanceModifier.defaultWeight() }) {
            // No label or progress appears here, only title and artist.
            T(track.title, size = 17.sp, bold = true, max = 2)
            T(track.artist, size = 13.sp, color = ui.muted, max = 2)
        }
    }
}
