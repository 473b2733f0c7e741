/*
 * Draws the device-picker rows and the sending status line. DeviceRow turns a device's kind,
 * online and canReceive fields into an icon, a presence dot, a title and a status line, and passes
 * taps back through onClick. SendStatus draws one SendPhase at a time, from nothing while idle to
 * a progress bar, a success line or an error.
 */
package space.bradevex.companion

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Device picker row, selectable. */
@Composable
internal fun DeviceRow(
    device: SendApi.Device,
    selected: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // Any kind other than "phone" or "web", including an unknown string, falls back to the
    // computer icon.
    val icon = when (device.kind) {
        "phone" -> Icons.Filled.PhoneAndroid
        "web" -> Icons.Filled.Language
        else -> Icons.Filled.Computer
    }
    // Branch order decides the text. Web is tested first, so a browser never shows the update hint
    // even when canReceive is false. canReceive is tested before online, so an offline device that
    // can't receive shows the update hint, not "Offline".
    val status = when {
        device.kind == "web" && device.online -> "Open now · also kept under Devices → Send"
        device.kind == "web" -> "Kept under Devices → Send at send.example"
        !device.canReceive -> "Update the Bradevex app there to receive"
        device.online -> "Online"
        else -> "Offline · gets it when it's back"
    }
    // Selection only changes the background colour; an unselected row is transparent.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent
    ) {
        // clickable comes before padding, so the padded area also takes taps. With enabled false
        // the row is still drawn but ignores taps.
        Row(
            modifier = Modifier
                .clickable(enabled = enabled, onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Box(contentAlignment = Alignment.TopStart) {
                Icon(icon, null, modifier = Modifier.size(28.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                // The outer 10dp surface-coloured circle with 2dp padding leaves a 6dp inner dot
                // with a ring around it. The ring keeps the dot apart from the icon it overlaps.
                // The dot is mint when online and grey otherwise.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(10.dp)
                        .background(MaterialTheme.colorScheme.surface, CircleShape)
                        .padding(2.dp)
                        .background(
                            if (device.online) mint else Color(0xFF6F6880),
                            CircleShape
                        )
                )
            }
            Column(Modifier.weight(1f)) {
                // Browser entries get a fixed title instead of device.name. The title is kept to
                // one ellipsized line so long names can't push the row taller.
                Text(
                    text = if (device.kind == "web") "Browser" else device.name,
                    style = MaterialTheme.typography.bodyLarge,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
                // Error colour is used only for non-web devices that can't receive, which is the
                // same case that shows the update hint.
                Text(
                    text = status,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (!device.canReceive && device.kind != "web")
                        MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

@Composable
internal fun SendStatus(phase: SendPhase) {
    // Idle draws nothing, so the status area takes no space until a send starts.
    when (phase) {
        SendPhase.Idle -> {}
        is SendPhase.Sending -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                phase.label,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Copying progress into a local val lets the null check hold inside the lambda. A null
            // value gives an indeterminate bar. Otherwise Material3 reads the value as a fraction
            // from 0 to 1, so 0.5 fills half the bar.
            val p = phase.progress
            if (p == null) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            else LinearProgressIndicator(progress = { p }, modifier = Modifier.fillMaxWidth())
        }
        is SendPhase.Done -> Text(
            "✓ ${phase.label}",
            style = MaterialTheme.typography.bodyMedium,
            color = mint
        )
        is SendPhase.Failed -> Text(
            phase.message,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.error
        )
    }
}
