package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Column
import androidx.glance.layout.RowScope
import kotlin.ranges.coerceAtLeast

// Activity row: image, title and subtitle, plus elapsed time for activities other than type 2.
internal class DiscordActivityRow(
    private val a: Live.Activity,
    private val ui: Ui,
) {
@Composable operator fun RowScope.invoke() {
        Pic(a.image, 40.dp, radius = 8.dp)
        HGap(8.dp)
        Column(modifier = GlanceModifier.defaultWeight()) {
            // Type 2 shows details as the title and state as "by ..."
            val title = if (a.type == 2) a.details ?: a.name else a.name
            T(title, fontSize = 13.sp, bold = true)
            val sub = if (a.type == 2)
                // The list holds at most one item, so no separator appears; a null state gives an
                // empty subtitle.
                listOfNotNull(a.state?.let { "by $it" }).joinToString()
            else listOfNotNull(a.details, a.state).joinToString(" · ")
            // A blank subtitle, such as one with no details and no state, falls back to the verb
            // for the activity type.
            T(sub.ifBlank { Live.verb(a.type) }, fontSize = 11.sp, color = ui.muted)
        }
        if (a.start != null && a.type != 2) {
            HGap(6.dp)
            // Clamped at zero, so a start later than the device clock shows 0 rather than a
            // negative time.
            Timer(true, (System.currentTimeMillis() - a.start).coerceAtLeast(0L), size = 10.sp)
        }
    }
}
