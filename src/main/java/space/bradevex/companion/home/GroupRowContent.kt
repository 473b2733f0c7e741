package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.padding

internal class GroupRowContent(
    private val shown: List<Pair<Kit.Block, Kit.Ctx>>,
    private val between: Boolean,
    private val gap: Dp,
) {
    @Composable
    operator fun invoke(row: RowScope) {
        shown.forEachIndexed { i, (c, cctx) ->
            if (i > 0) {
                // With `between`, weighted spacers take the free width and the children get no
                // weight, so they spread apart. Otherwise the children share the width with a
                // fixed gap, given as padding, as a row holds at most ten views.
                if (between) Spacer(with(row) { GlanceModifier.defaultWeight() })
            }
            val start = if (i > 0 && !between && gap > 0.dp) GlanceModifier.padding(start = gap) else GlanceModifier
            KitRender.RowChild(row, c, cctx, weight = !between, start)
        }
    }
}
