/*
 * Fills a row for one course: its title, stretched by defaultWeight over the spare width, then its
 * XP, shortened by Kit.compact, in smaller muted type at the row's end.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.RowScope

import org.json.JSONObject

internal class DuolingoCourseRow(private val c: JSONObject, private val ui: Ui) {
        @Composable
        operator fun invoke(scope: RowScope) {
            // optString yields an empty string when the course has no title.
            T(
                c.optString("title"),
                with(scope) { GlanceModifier.defaultWeight() },
                13.sp
            )
            T(
                "${Kit.compact(c.optDouble("xp"))} XP",
                fontSize = 12.sp,
                color = ui.muted
            )
        }
    }
