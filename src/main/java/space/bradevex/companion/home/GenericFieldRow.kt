/*
 * Shows one key and value pair: the key as a muted label taking the spare width, then the value
 * aligned to the end.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.RowScope

internal class GenericFieldRow(private val k: String, private val ui: Ui, private val v: String) {
        /**
         * For example, the key total_xp becomes Total xp, since only the first letter is raised.
         */
        @Composable
        operator fun invoke(scope: RowScope) {
            // Key as a label: underscores to spaces, first letter upper-cased.
            T(
                k.replace('_', ' ').replaceFirstChar { it.uppercase() },
                with(scope) { GlanceModifier.defaultWeight() },
                12.sp,
                ui.muted
            )
            T(v, fontSize = 12.sp, alignEnd = true)
        }
    }
