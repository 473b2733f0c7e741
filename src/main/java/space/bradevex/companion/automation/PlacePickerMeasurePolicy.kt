/*
 * Arranges child 0 as the map and child 1 as the panel, and always takes the full maximum width
 * and height it is given.
 */
package space.bradevex.companion.automation

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

/**
 * Side-by-side (map left, panel right) on a wide screen, stacked (map top, panel bottom
 * up to 60%) otherwise. The panel is measured first and the map fills the rest.
 */
internal object PlacePickerMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, c: Constraints): MeasureResult =
        if (c.maxWidth > c.maxHeight) {
            // Example: at density 1, a 2000px-wide area gives a 380px panel, and a 600px-wide area
            // gives a 300px panel.
            val panelW = minOf(380.dp.roundToPx(), c.maxWidth / 2)
            val panel = measurables[1].measure(Constraints.fixed(panelW, c.maxHeight))
            val map = measurables[0].measure(Constraints.fixed(c.maxWidth - panelW, c.maxHeight))
            layout(c.maxWidth, c.maxHeight) {
                map.place(0, 0)
                panel.place(c.maxWidth - panelW, 0)
            }
        } else {
            val panel = measurables[1].measure(Constraints(
                minWidth = c.maxWidth, maxWidth = c.maxWidth, minHeight = 0,
                maxHeight = (c.maxHeight * 0.60f).toInt()))
            val map = measurables[0].measure(
                Constraints.fixed(c.maxWidth, c.maxHeight - panel.height))
            layout(c.maxWidth, c.maxHeight) {
                map.place(0, 0)
                panel.place(0, c.maxHeight - panel.height)
            }
        }
}
