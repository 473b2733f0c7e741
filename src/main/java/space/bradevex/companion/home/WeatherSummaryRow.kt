/*
 * Shows the current conditions: the icon, then a weighted column with the temperature and a line
 * for the description and feels-like value, then an end-aligned column with the high and low. The
 * three numbers in f are rounded to whole numbers, and the unit string is added to each.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.RowScope
import kotlin.math.roundToInt
import org.json.JSONObject

/** Weather summary: big current temp + condition + feels, with H/L on the right. */
@Composable
internal fun RowScope.WeatherSummaryRow(
    icon: String,
    temp: String,
    desc: String,
    f: JSONObject,
    unit: String,
    ui: Ui,
) {
    T(icon, size = 34.sp)
    HGap(10.dp)
    Column(GlanceModifier.defaultWeight()) {
        T(temp, size = 30.sp, bold = true)
        // optDouble gives NaN when a key is missing or not a number, and roundToInt throws on NaN,
        // so f must hold feels, hi and lo as numbers.
        T("$desc · feels ${f.optDouble("feels").roundToInt()}$unit",
            size = 12.sp, color = ui.muted)
    }
    // This column has no weight, so it keeps its natural width at the far right.
    Column(horizontalAlignment = Alignment.End) {
        // For example, hi 21.6 with unit "°C" gives "H 22°C".
        T("H ${f.optDouble("hi").roundToInt()}$unit", size = 12.sp)
        T("L ${f.optDouble("lo").roundToInt()}$unit", size = 12.sp, color = ui.muted)
    }
}
