/*
 * A text button labelled with the cancel string that runs the supplied close callback on click and
 * touches nothing else.
 */
package space.bradevex.companion.automation

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import space.bradevex.companion.R

@Composable
internal fun CoordinatesCancelButton(close: () -> Unit) {
    TextButton(onClick = close) { Text(stringResource(R.string.cancel)) }
}
