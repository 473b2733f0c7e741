/*
 * Renders one calendar event as a thin colored bar beside a column holding the title and a time
 * line. The on flag marks an event in progress: the bar takes ui.good instead of ui.accent, and
 * the time line shows when the event ends. The caller supplies start and now in epoch
 * milliseconds.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.background
import androidx.glance.layout.Column
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.height
import androidx.glance.layout.width
import java.text.DateFormat
import java.util.Date
import org.json.JSONObject

// ── Calendar — one event: a colored bar, then the title and its time ──────
internal class CalendarEventRow(
    private val ui: Ui,
    private val on: Boolean,
    private val e: JSONObject,
    private val start: Long,
    private val now: Long,
) {
    @Composable
    operator fun invoke(scope: RowScope) = with(scope) {
        Spacer(modifier = GlanceModifier.width(3.dp).height(28.dp).background(ui.cp(if (on) ui.good else ui.accent)))
        HGap(8.dp)
        Column(modifier = GlanceModifier.defaultWeight()) {
            T(e.optString("title"), size = 13.sp, bold = true)
            // All-day events win over the on flag. An ongoing event shows its end_ms time, and any
            // other event shows its start time.
            T(
                if (e.optBoolean("all_day")) "All day"
                else if (on) "Now · until ${DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(e.optLong("end_ms"))) }"
                else DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(start)) +
                    if (start - now > 12 * 3600_000) " · " + DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(start)) else "",
                size = 11.sp, color = ui.muted,
            )
        }
    }
}
