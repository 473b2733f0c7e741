/*
 * Shows up to four typing bests as equal-weight columns, each with a label, wpm and accuracy
 * percentage; an empty list draws nothing.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Column
import androidx.glance.layout.RowScope
import org.json.JSONObject

@Composable
internal fun RowScope.MonkeytypeBestsRow(
    bests: List<JSONObject>,
    ui: Ui,
) {
    // Prefer entries whose label ends in "s"; fall back to all of them.
    val timed = bests.filter { b -> b.optString("label").endsWith("s") }
    (timed.ifEmpty { bests }).take(4).forEach { b ->
        Column(modifier = GlanceModifier.defaultWeight()) {
            T(b.optString("label"), size = 10.sp, color = ui.muted)
            // optInt gives 0 for a missing or non-numeric wpm, so such an entry shows 0, and acc
            // likewise shows 0%.
            T(b.optInt("wpm").toString(), size = 22.sp, bold = true)
            T("${b.optInt("acc")}%", size = 10.sp, color = ui.muted)
        }
    }
}
