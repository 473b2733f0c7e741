/*
 * Renders the second batch of chess ratings as equal-width columns, each with the mode's icon and
 * name above its rating.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Column
import androidx.glance.layout.RowScope
import org.json.JSONObject

internal class ChessNextRatingsRow(
    private val ratings: List<JSONObject>,
    private val icons: Map<String, String>,
    private val ui: Ui,
) {
    @Composable
    operator fun invoke(scope: RowScope) = with(scope) {
        // Five ratings yield the fourth and fifth here. Three or fewer yield an empty row.
        for (r in ratings.drop(3).take(3)) {
            Column(modifier = GlanceModifier.defaultWeight()) {
                // Modes missing from the icon map fall back to a pawn.
                T((icons[r.optString("mode")] ?: "♟️") + " " + r.optString("mode"), size = 10.sp, color = ui.muted)
                T(r.optInt("rating").toString(), size = 20.sp, bold = true)
            }
        }
    }
}
