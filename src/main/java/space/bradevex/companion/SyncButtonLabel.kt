/*
 * Draws the icon and label inside a sync button from a shared boolean state. The composable reads
 * syncing.value, so it recomposes whenever that state flips. The caller owns the state and handles
 * clicks.
 */
package space.bradevex.companion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

internal class SyncButtonLabel(private val syncing: MutableState<Boolean>) {

    @Composable
    fun RowScope.Content() {
        // Matches the label: Close while syncing, because a press would stop it, and Bolt
        // otherwise.
        Icon(
            imageVector = if (syncing.value) Icons.Filled.Close else Icons.Filled.Bolt,
            contentDescription = null,
            modifier = Modifier.size(ButtonDefaults.IconSize),
        )
        // Material's standard gap between a button icon and its text.
        Spacer(Modifier.size(ButtonDefaults.IconSpacing))
        Text(if (syncing.value) "Stop syncing" else "Start syncing")
    }
}
