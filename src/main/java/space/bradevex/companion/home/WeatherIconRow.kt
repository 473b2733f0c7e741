/*
 * Shows an icon and a larger bold temperature on one line, 6dp apart.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.layout.RowScope

@Composable
internal fun RowScope.WeatherIconRow(icon: String, temp: String) {
    T(icon, size = 24.sp)
    HGap(6.dp)
    T(temp, size = 26.sp, bold = true)
}
