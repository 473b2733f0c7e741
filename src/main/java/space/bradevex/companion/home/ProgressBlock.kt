/*
 * Shows a progress block in a column, passing Kit.fraction of the block and context to Bar.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.padding
import androidx.compose.ui.unit.dp

/** Optional muted label above, then a bar showing the block's fraction. */
internal class ProgressBlock(
    private val b: Kit.Block,
    private val ctx: Kit.Ctx,
    private val ui: Ui,
) {
    @Composable
    operator fun invoke(col: ColumnScope) {
        // Unlike the number block's label, this one is drawn whenever present, even when blank.
        b.s("label")?.let { l ->
            T(Kit.render(l, ctx), GlanceModifier.padding(bottom = 4.dp), 11.sp, ui.muted)
        }
        Bar(Kit.fraction(b, ctx))
    }
}
