/*
 * Draws a press pill in a column. Unless asks is set, the tap modifier comes from ui.press with
 * the info object's id. Asks also swaps the accent background and on-accent text for chip and
 * muted colours. The big flag widens the pill to full width and gives it taller padding and larger
 * text.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.text.TextAlign
import org.json.JSONObject

/** A pill with the press label. When `asks` is set the pill is muted, not
    clickable, and followed by a short hint. */
internal class PressPillContent(
    private val asks: Boolean,
    private val ui: Ui,
    private val info: JSONObject,
    private val big: Boolean,
    private val label: String,
    ) {
    @Composable
    operator fun invoke(col: ColumnScope) {
        // The `asks` pill is not clickable.
        val tap = if (asks) GlanceModifier else ui.press(info.optString("id"))
        // Width comes first, then the tap, the background and the padding. With big false the pill
        // wraps its label, and its vertical padding drops from 12.dp to 7.dp.
        Box(
            modifier = (if (big) GlanceModifier.fillMaxWidth() else GlanceModifier)
                .then(tap)
                .background(shape(ui, KitRender.R_PILL, if (asks) ui.chip else ui.accent))
                .padding(horizontal = 14.dp, vertical = if (big) 12.dp else 7.dp),
            contentAlignment = Alignment.Center,
        ) {
            T(
                label,
                size = (if (big) 15 else 13).sp,
                color = if (asks) ui.muted else ui.onAccent,
                align = TextAlign.Center,
            )
        }
        if (asks) {
            T(
                "Press this one on your new tab.", GlanceModifier.padding(top = 4.dp),
                11.sp, ui.muted,
            )
        }
    }
}
