/*
 * Builds one recently-played row: the cover at 36 dp, then the title and artist column, which
 * takes the remaining width, then an optional relative time.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Column
import androidx.glance.layout.RowScope
import org.json.JSONObject
import java.util.Date

/** One recently-played row — cover + title/artist + relative time. */
internal class RecentRowContent(private val t: JSONObject, private val ui: Ui) {
    @Composable operator fun invoke(row: RowScope) {
        Pic(HomeRender.s(t, "cover_art"), 36.dp, radius = 6.dp)
        HGap(8.dp)
        Column(with(row) { GlanceModifier.defaultWeight() }) { RecentTrackTextContent(t, ui)(this) }
        // Relative time only on wide layouts.
        if (ui.wide) t.optLong("listened_at").takeIf { it > 0 }?.let {
            // listened_at is taken as epoch seconds and multiplied by 1000 for Date's
            // milliseconds; a missing key gives 0 from optLong, so no time is shown.
            T(Kit.ago(Date(it * 1000)), null, 10.sp, ui.muted)
        }
    }
}
