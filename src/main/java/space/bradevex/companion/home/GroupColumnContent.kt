/*
 * Stacks a group's shown blocks in a column, each drawn by KitRender.ColChild with its own
 * context.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.padding

internal class GroupColumnContent(
    private val shown: List<Pair<Kit.Block, Kit.Ctx>>,
    private val gap: Dp,
) {
    @Composable
    operator fun invoke(col: ColumnScope) {
        // Top padding of gap goes on every child but the first, and only when gap exceeds zero.
        shown.forEachIndexed { i, (c, cctx) ->
            val top = if (i > 0 && gap > 0.dp) GlanceModifier.padding(top = gap) else GlanceModifier
            KitRender.ColChild(c, cctx, top)
        }
    }
}
