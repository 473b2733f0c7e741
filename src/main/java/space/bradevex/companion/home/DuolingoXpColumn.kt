/*
 * Stacks the streak line, built by DuolingoStreakText inside a vertically centred row, above the
 * account's total XP.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.layout.Alignment
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row

import java.text.NumberFormat

import org.json.JSONObject

internal class DuolingoXpColumn(
        private val d: JSONObject,
        private val ui: Ui,
        private val streak: Int
    ) {
        @Composable
        operator fun invoke(scope: ColumnScope) {
            Row(verticalAlignment = Alignment.CenterVertically) { DuolingoStreakText(streak, ui).invoke(this) }
            // optLong falls back to 0 when total_xp is absent, and the number format follows the
            // device locale, so 12345 shows as 12,345 XP in a US locale.
            T(
                "${NumberFormat.getNumberInstance().format(d.optLong("total_xp"))} XP",
                fontSize = 12.sp,
                color = ui.muted
            )
        }
    }
