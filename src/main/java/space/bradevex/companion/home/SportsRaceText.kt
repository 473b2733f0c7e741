/*
 * Writes a race's text column: the race name, larger on big cells, then one detail line at 12 sp.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.layout.ColumnScope
import org.json.JSONObject

internal class SportsRaceText(private val m: JSONObject, private val big: Boolean,
                              private val middle: String, private val under: String,
                              private val underCol: Col?) {
    @Composable operator fun invoke(column: ColumnScope) {
        T(HomeRender.raceName(m), null, if (big) 15.sp else 14.sp, bold = true)
        // Blank parts are dropped before joining, so "Lap 12" and "" give "Lap 12", and when both
        // are blank there is no detail line.
        listOf(middle, under).filter { it.isNotBlank() }.joinToString(" \u00b7 ")
            .takeIf { it.isNotBlank() }?.let { T(it, null, 12.sp, underCol) }
    }
}
