/*
 * Shows the top wpm value large in the accent color, followed by a small muted "wpm" unit.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.RowScope
import androidx.glance.layout.padding
import org.json.JSONObject

@Composable
internal fun RowScope.MonkeytypeTopRow(
    top: JSONObject,
    ui: Ui,
) {
    // optInt makes a missing or non-numeric wpm show as 0.
    T(
        top.optInt("wpm").toString(),
        size = 28.sp,
        color = ui.accent,
        bold = true,
    )
    HGap(4.dp)
    T("wpm", modifier = GlanceModifier.padding(bottom = 4.dp), size = 12.sp, color = ui.muted)
}
