/*
 * Confirms the typed coordinates by handing them to the picker activity as a map pin.
 */
package space.bradevex.companion.automation

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import org.osmdroid.util.GeoPoint
import space.bradevex.companion.R

/** Apply the parsed coordinates: set the pin and close the dialog. */
@Composable
internal fun CoordinatesGoButton(
    parsed: Pair<Double, Double>?,
    activity: PlacePickerActivity,
    close: () -> Unit,
) {
    TextButton(onClick = {
        if (parsed != null) {
            activity.setPin(GeoPoint(parsed.first, parsed.second), true)
            close()
        }
    }, enabled = parsed != null) { Text(stringResource(R.string.place_picker_go)) }
}
