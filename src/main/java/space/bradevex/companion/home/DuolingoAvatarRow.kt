/*
 * Lays out one row of the Duolingo card: a 40 dp circular avatar, a 10 dp gap, then a column
 * filled by DuolingoXpColumn with the same data, UI settings and streak, taking the remaining
 * width.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Column
import androidx.glance.layout.RowScope

import org.json.JSONObject

internal class DuolingoAvatarRow(
    private val d: JSONObject,
    private val ui: Ui,
    private val streak: Int
) {
        @Composable
        operator fun invoke(scope: RowScope) {
            Pic(
                HomeRender.s(d, "avatar"),
                40.dp,
                circle = true
            )
            HGap(10.dp)
            Column(with(scope) { GlanceModifier.defaultWeight() }) { DuolingoXpColumn(d, ui, streak).invoke(this) }
        }
    }
