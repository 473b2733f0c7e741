/*
 * Shows several world clocks side by side in a Glance row, one equal-width column per JSON row.
 * Each column holds a label, the zone's time at 24sp and a small line formatted with the EEE
 * pattern.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Column
import androidx.glance.layout.RowScope

import org.json.JSONObject

class WorldClockColumns(
    private val rows: List<JSONObject>,
    private val ui: Ui,
) {
    @Composable
    fun RowScope.Content() {
        rows.forEach { row ->
            Column(modifier = GlanceModifier.defaultWeight()) {
                // When HomeRender.s gives null, the last segment of the zone id is used with
                // underscores turned to spaces, so America/New_York reads New York.
                T(
                    text = HomeRender.s(row, "label")
                        ?: row.optString("zone").substringAfterLast('/').replace('_', ' '),
                    fontSize = 11.sp,
                    textColor = ui.muted,
                )
                Clock(row.optString("zone"), 24.sp)
                Clock(
                    row.optString("zone"),
                    10.sp,
                    f12 = "EEE",
                    f24 = "EEE",
                    color = ui.muted,
                    bold = false,
                )
            }
        }
    }
}
