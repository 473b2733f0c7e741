/*
 * Renders a mood entry into a row: an optional face picture, then a column of mood details.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Column
import androidx.glance.layout.RowScope
import org.json.JSONObject

internal class MoodRow(private val mood: JSONObject, private val ui: Ui) {
    @Composable
    operator fun invoke(rs: RowScope) {
        // Without a face value, the picture and its gap are both skipped, so the column starts
        // flush.
        HomeRender.s(mood, "face")?.let { face ->
            Pic("https://images.imood.com/faces/$face.gif", (if (ui.small) 30 else 40).dp, radius = 0.dp)
            HGap(10.dp)
        }
        Column(with(rs) { GlanceModifier.defaultWeight() }) { MoodColumn(ui, mood) }
    }
}
