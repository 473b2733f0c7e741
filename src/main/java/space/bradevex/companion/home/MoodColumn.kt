/*
 * Shows a "Feeling" caption above the mood's base value in the accent color, larger unless
 * ui.small.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.layout.ColumnScope
import org.json.JSONObject

@Composable
internal fun ColumnScope.MoodColumn(
    ui: Ui,
    mood: JSONObject,
) {
    T("Feeling", size = 10.sp, color = ui.muted)
    // A null base shows "unknown" instead.
    T(
        HomeRender.s(mood, "base") ?: "unknown",
        size = (if (ui.small) 17 else 22).sp,
        color = ui.accent,
        bold = true,
    )
}
