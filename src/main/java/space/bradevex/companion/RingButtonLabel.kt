/*
 * Labels the ring button "Stop" while ringing and "Ring" otherwise, kept to one line.
 */
package space.bradevex.companion

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.RingButtonLabel(ringing: Boolean) {
    Text(if (ringing) "Stop" else "Ring", maxLines = 1)
}
