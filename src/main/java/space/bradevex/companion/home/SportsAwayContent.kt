/*
 * Draws the away side of a match row: the name is right-aligned and fills the width, and the logo
 * sits at the outer edge, mirroring the home side's order.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.RowScope
import androidx.glance.text.TextAlign
import org.json.JSONObject

internal class SportsAwayContent(private val awayName: String?, private val nameSp: Float,
                         private val logos: Boolean, private val m: JSONObject,
                         private val logo: Float) {
    @Composable operator fun invoke(row: RowScope) {
        awayName?.let { T(it, with(row) { GlanceModifier.defaultWeight() }, nameSp.sp, bold = true, align = TextAlign.End)
            // The gap only appears when there is a name to separate from the logo.
            if (logos) HGap(6.dp) }
        // A missing "away" object gives a null logo source, which is still passed to Logo.
        if (logos) HomeRender.Logo(m.optJSONObject("away")?.let { HomeRender.s(it, "logo") }, logo.dp)
    }
}
