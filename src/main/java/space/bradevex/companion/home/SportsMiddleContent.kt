/*
 * Renders the centre of a match row: the middle text at midSp, and an optional under-line in
 * underCol, both centred.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.layout.ColumnScope
import androidx.glance.text.TextAlign

internal class SportsMiddleContent(private val middle: String, private val midSp: Float,
                           private val under: String, private val underCol: Col?,
                           private val ui: Ui) {
    @Composable operator fun invoke(column: ColumnScope) {
        T(middle, null, midSp.sp, bold = true, align = TextAlign.Center)
        // Under-line is bold when it carries the "good" color.
        if (under.isNotBlank()) T(under, null, 11.sp, underCol, underCol == ui.good, align = TextAlign.Center)
    }
}
