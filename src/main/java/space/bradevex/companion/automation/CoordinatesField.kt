/*
 * A single-line outlined text field for typed coordinates whose displayed value lives in the
 * caller-owned fieldState and is written back on every edit.
 */
package space.bradevex.companion.automation

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import space.bradevex.companion.R

@Composable
internal fun CoordinatesField(
    text: String,
    parsed: Pair<Double, Double>?,
    fieldState: MutableState<TextFieldValue>,
) {
    OutlinedTextField(
        value = fieldState.value,
        onValueChange = { fieldState.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.place_picker_coordinates_title)) },
        placeholder = { Text(stringResource(R.string.place_picker_coordinates_hint)) },
        supportingText = { Text(stringResource(R.string.place_coordinates_supporting)) },
        isError = text.isNotBlank() && parsed == null,
        singleLine = true,
    )
}
