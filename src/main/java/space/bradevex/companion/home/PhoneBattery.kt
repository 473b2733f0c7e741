/*
 * Shows the phone battery percentage in a row, with a bolt when charging.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.layout.RowScope
import org.json.JSONObject

internal class PhoneBattery(private val battery: Int?, private val ui: Ui, private val phone: JSONObject) {
    @Composable
    operator fun invoke(rs: RowScope) {
        // A level of 15 or below takes ui.bad even while charging, and a null level prints a dash.
        T(battery?.let { "$it%" } ?: "–", size = 28.sp,
            color = if (battery != null && battery <= 15) ui.bad else if (phone.optBoolean("charging")) ui.good else null,
            bold = true)
        if (phone.optBoolean("charging")) T(" ⚡", size = 18.sp)
    }
}
