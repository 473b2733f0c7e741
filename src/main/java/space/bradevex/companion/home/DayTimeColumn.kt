/*
 * Stacks weekday, time and date lines. Each line is shown unless its cfg boolean is false, and a
 * missing key counts as true. Sizes shrink when ui.small is set.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.layout.ColumnScope
import org.json.JSONObject

// Weekday, time and date lines, each shown unless switched off in the config.
internal class DayTimeColumn(
    private val cfg: JSONObject,
    private val ui: Ui,
    private val fmt: String,
) {
@Composable operator fun ColumnScope.invoke() {
        if (cfg.optBoolean("show_day", true))
            Clock(null, (if (ui.small) 13 else 16).sp, f12 = "EEEE", f24 = "EEEE", color = ui.muted, bold = false)
        if (cfg.optBoolean("show_time", true))
            // The same fmt is passed as both f12 and f24, so fmt alone decides the 12- or 24-hour
            // form.
            Clock(null, (if (ui.small) 30 else 44).sp, f12 = fmt, f24 = fmt)
        if (cfg.optBoolean("show_date", true))
            Clock(null, (if (ui.small) 11 else 13).sp, f12 = "d MMMM yyyy", f24 = "d MMMM yyyy", color = ui.muted, bold = false)
    }
}
