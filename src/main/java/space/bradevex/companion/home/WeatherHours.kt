/*
 * Lays out the forecast's hourly entries as equal-width, centered columns in a Glance row. Each
 * column shows the time, a weather symbol and a rounded temperature.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.RowScope
import androidx.glance.text.TextAlign

import org.json.JSONObject

import kotlin.math.roundToInt

class WeatherHours(
    private val forecast: JSONObject,
    private val ui: Ui,
) {
    @Composable
    fun RowScope.Content() {
        // Each entry gets defaultWeight, so the columns share the row width equally, however many
        // there are.
        HomeRender.objects(forecast.optJSONArray("hours"), 6).forEach { h ->
            Column(
                modifier = GlanceModifier.defaultWeight(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                T(
                    text = h.optString("time"),
                    fontSize = 10.sp,
                    textColor = ui.muted,
                    textAlign = TextAlign.Center,
                )
                // Only the second element of the wmo pair is shown, chosen by the hour's code and
                // day flag.
                T(
                    text = HomeRender.wmo(h.optInt("code"), h.optBoolean("day")).second,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center,
                )
                // optDouble gives NaN for a missing temp, and roundToInt throws on NaN, so each
                // hour needs a numeric temp; for example, 21.6 shows as 22°.
                T(
                    text = "${h.optDouble("temp").roundToInt()}°",
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
