/*
 * Builds a number block in a column: each text piece goes through Kit.render with the block's
 * context, and the value comes from Kit.number, sized by KitRender.big.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.padding
import androidx.glance.text.TextAlign

/** Number block: upper-case muted label, then optional prefix, the big value
    and optional suffix in a bottom-aligned row. */
internal class NumberColumnContent(
    private val b: Kit.Block,
    private val ctx: Kit.Ctx,
    private val ui: Ui,
) {
    @Composable
    operator fun invoke(col: ColumnScope) {
        // A missing or blank label is skipped, and a shown one is upper-cased after rendering, so
        // substituted text is upper-cased too.
        b.s("label")?.takeIf { it.isNotBlank() }?.let {
            T(Kit.render(it, ctx).uppercase(), size = 10.sp, color = ui.muted, bold = true)
        }
        Row(verticalAlignment = Alignment.Bottom) {
            b.s("prefix")?.takeIf { it.isNotBlank() }?.let {
                // The 4.dp bottom padding lifts the smaller 15.sp prefix and suffix within the
                // bottom-aligned row, and 2.dp keeps them apart from the value.
                T(Kit.render(it, ctx), GlanceModifier.padding(end = 2.dp, bottom = 4.dp), 15.sp, ui.muted, align = TextAlign.Center)
            }
            T(Kit.number(b, ctx), size = KitRender.big(ui), bold = true)
            b.s("suffix")?.takeIf { it.isNotBlank() }?.let {
                T(Kit.render(it, ctx), GlanceModifier.padding(start = 2.dp, bottom = 4.dp), 15.sp, ui.muted, align = TextAlign.Center)
            }
        }
    }
}
