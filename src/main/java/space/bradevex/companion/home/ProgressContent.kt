/*
 * Shows position over duration, with a Timer that runs unless the track is paused while pos is
 * below dur, and the fixed duration once pos reaches or passes dur.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.layout.RowScope

internal class ProgressContent(private val pos: Long, private val dur: Long,
                               private val t: Live.Track, private val ui: Ui) {
    @Composable operator fun invoke(row: RowScope) {
        if (pos < dur) Timer(!t.paused, pos, size = 10.sp)
        else T(HomeRender.mmss(dur), null, 10.sp, ui.muted)
        T(" / ${HomeRender.mmss(dur)}", null, 10.sp, ui.muted)
    }
}
