/*
 * Draws one world clock as a list row: a weighted column with the label and a date line for the
 * clock's zone, followed by the zone's time at 22sp.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Column
import androidx.glance.layout.RowScope

import org.json.JSONObject

class WorldClockListRow(
    private val clock: JSONObject,
    private val ui: Ui,
) {
    @Composable
    fun RowScope.Content() {
        Column(modifier = GlanceModifier.defaultWeight()) {
            T(
                text = HomeRender.s(clock, "label")
                    ?: clock.optString("zone").substringAfterLast('/').replace('_', ' '),
                fontSize = 13.sp,
                bold = true,
            )
            Clock(
                clock.optString("zone"),
                10.sp,
                f12 = "EEE d MMM",
                f24 = "EEE d MMM",
                color = ui.muted,
                bold = false,
            )
        }
        // The weighted column takes the spare width, which pushes this time to the end of the row.
        Clock(clock.optString("zone"), 22.sp)
    }
}
