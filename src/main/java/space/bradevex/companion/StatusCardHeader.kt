/*
 * Draws the status card's header row: a tinted phone badge, a status title over the device model,
 * and a check mark that appears only while syncing. The syncing flag switches the accent between
 * mint and brand, and the title between "Syncing" and "Connected".
 */
package space.bradevex.companion

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.StatusCardHeader(syncing: Boolean) {
    Row(
        Modifier.padding(18.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The badge background uses the same accent as the icon tint at 15% alpha, so it reads as
        // a faint wash of that colour.
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = (if (syncing) mint else brand).copy(alpha = 0.15f),
        ) {
            Icon(
                Icons.Filled.PhoneAndroid,
                contentDescription = null,
                modifier = Modifier.padding(12.dp).size(26.dp),
                tint = if (syncing) mint else brand,
            )
        }
        // Weight 1f gives the text column all leftover width, which pushes the check icon to the
        // row's end.
        Column(Modifier.weight(1f)) {
            Text(
                if (syncing) "Syncing" else "Connected",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                color = if (syncing) mint else MaterialTheme.colorScheme.onSurface,
            )
            // Falls back to "This phone" if Build.MODEL is null.
            Text(
                Build.MODEL ?: "This phone",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // When not syncing there is no trailing icon, and the weighted column takes that space
        // too.
        if (syncing) {
            Icon(
                Icons.Filled.Check,
                contentDescription = "Syncing",
                modifier = Modifier.size(22.dp),
                tint = mint,
            )
        }
    }
}
