/*
 * Lays out one match as three parts: a home side and an away side that split the spare width
 * equally, and a middle column that takes only the width its content needs. The match object, logo
 * flag and name size are passed to both sides. The logo is passed as a raw float from its Dp
 * value.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.RowScope
import androidx.glance.layout.padding
import org.json.JSONObject

/** One match row: [logo+name] [middle text] [name+logo]. */
@Composable
internal fun RowScope.SportsBoardRow(
    logos: Boolean,
    match: JSONObject,
    logo: Dp,
    homeName: String?,
    nameSp: Float,
    middle: String,
    midSp: Float,
    under: String?,
    underCol: Col,
    ui: Ui,
    awayName: String?,
) {
    // The home side is aligned to the start, so its content hugs the left edge of its half.
    Row(GlanceModifier.defaultWeight(), horizontalAlignment = Alignment.Start, verticalAlignment = Alignment.CenterVertically) {
        // The returned content is called with this Row as its scope.
        SportsHomeNameContent(logos, match, logo.value, homeName, nameSp)(this)
    }
    // The middle has no weight, so it is measured first and the two weighted sides share what
    // remains.
    Column(GlanceModifier.padding(horizontal = 6.dp), verticalAlignment = Alignment.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // A null under becomes an empty string, so the middle content always gets a non-null
        // value.
        SportsMiddleContent(middle, midSp, under.orEmpty(), underCol, ui)(this)
    }
    // The away side is aligned to the end, mirroring the home side against the right edge.
    Row(GlanceModifier.defaultWeight(), horizontalAlignment = Alignment.End, verticalAlignment = Alignment.CenterVertically) {
        SportsAwayContent(awayName, nameSp, logos, match, logo.value)(this)
    }
}
