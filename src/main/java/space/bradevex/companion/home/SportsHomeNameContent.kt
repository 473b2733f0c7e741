/*
 * Draws the home side of a match row: the logo comes first at the outer edge, then the name fills
 * the remaining width, the reverse of the away side.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.RowScope
import org.json.JSONObject

internal class SportsHomeNameContent(private val logos: Boolean, private val m: JSONObject,
                             private val logo: Float, private val homeName: String?,
                             private val nameSp: Float) {
    @Composable operator fun invoke(row: RowScope) {
        if (logos) HomeRender.Logo(m.optJSONObject("home")?.let { HomeRender.s(it, "logo") }, logo.dp)
        // The gap sits inside the let, so there is no gap when homeName is null and the logo
        // stands alone.
        homeName?.let { if (logos) HGap(6.dp); T(it, with(row) { GlanceModifier.defaultWeight() }, nameSp.sp, bold = true) }
    }
}
