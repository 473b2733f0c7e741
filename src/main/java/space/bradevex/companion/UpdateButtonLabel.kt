/*
 * Labels the update button "Try again" after a Failed phase and "Update" in every other phase.
 */
package space.bradevex.companion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.UpdateButtonLabel(phase: Updater.Phase) {
    Text(if (phase is Updater.Phase.Failed) "Try again" else "Update")
}
