/*
 * Builds one film entry inside a row: a fixed 40 by 60 dp poster box, then a column with the title
 * and a line that joins the year and rating.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.RowScope
import androidx.glance.layout.height
import androidx.glance.layout.width
import org.json.JSONObject

/** [letterboxdStars] turns a film's rating into its star text. */
@Composable
internal fun RowScope.LetterboxdFilmRow(
    f: JSONObject,
    letterboxdStars: (Double?) -> String,
) {
    Box(modifier = GlanceModifier.width(40.dp).height(60.dp)) {
        // A width of 40 dp at a 2/3 aspect gives 60 dp of height, which matches the box.
        WidePic(HomeRender.s(f, "poster"), width = 40.dp, aspect = 2f / 3f, radius = 4.dp)
    }
    HGap(8.dp)
    // defaultWeight lets this column take the row's width that is left after the poster and gap.
    Column(modifier = GlanceModifier.defaultWeight()) {
        T(f.optString("title"), size = 13.sp, bold = true, maxLines = 2)
        // A null year or blank star text is dropped before joining, so only a year of "2019" gives
        // "2019", and both give "2019 · " followed by the stars.
        T(
            listOfNotNull(
                HomeRender.s(f, "year"),
                letterboxdStars(HomeRender.n(f, "rating")).takeIf { it.isNotBlank() },
            ).joinToString(" · "),
            size = 11.sp,
            color = Col(Color(0xFF40BCF4), Color(0xFF0B7FB0)),
        )
    }
}
