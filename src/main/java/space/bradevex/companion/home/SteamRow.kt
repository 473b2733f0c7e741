/*
 * Shows a rounded avatar next to a column with the bold name and a status line, which takes the
 * rest of the width.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Column
import androidx.glance.layout.RowScope
import org.json.JSONObject

@Composable
internal fun RowScope.SteamRow(d: JSONObject, ui: Ui, text: String, col: Col) {
    // The avatar is 36dp on small layouts and 48dp otherwise, with 6dp corners.
    Pic(HomeRender.s(d, "avatar"), if (ui.small) 36.dp else 48.dp, radius = 6.dp)
    HGap(10.dp)
    Column(GlanceModifier.defaultWeight()) {
        T(d.optString("name"), size = 14.sp, bold = true)
        // The text is capped at two lines, and its colour comes from the caller.
        T(text, size = 12.sp, color = col, maxLines = 2)
    }
}
