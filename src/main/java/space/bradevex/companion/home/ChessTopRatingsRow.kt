/*
 * Renders the leading chess ratings as equal-width columns, each weighted alike so they share the
 * row evenly.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Column
import androidx.glance.layout.RowScope
import org.json.JSONObject

// A ratings row: the mode's icon and name above its rating.
internal class ChessTopRatingsRow(
    private val ratings: List<JSONObject>,
    private val ui: Ui,
    private val icons: Map<String, String>,
) {
    @Composable
    operator fun invoke(scope: RowScope) = with(scope) {
        // Tall layouts show the first three ratings, which lines up with ChessNextRatingsRow
        // starting at the fourth. Other layouts show four.
        for (r in ratings.take(if (ui.tall) 3 else 4)) {
            Column(modifier = GlanceModifier.defaultWeight()) {
                T((icons[r.optString("mode")] ?: "♟️") + " " + r.optString("mode"), size = 10.sp, color = ui.muted)
                // optInt yields 0 when an entry has no rating field.
                T(r.optInt("rating").toString(), size = 20.sp, bold = true)
            }
        }
    }
}
