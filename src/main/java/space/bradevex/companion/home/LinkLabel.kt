package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.text.TextAlign

/** Button label: the rendered label, or "Open" when it is blank. */
internal class LinkLabel(private val b: Kit.Block, private val ctx: Kit.Ctx) {
    @Composable
    operator fun invoke() {
        val label = Kit.render(b.s("label"), ctx)
        // A label that renders to whitespace also falls back to "Open", so the button never shows
        // empty.
        T(label.ifBlank { "Open" }, size = 12.sp, align = TextAlign.Center)
    }
}
