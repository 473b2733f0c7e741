package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.width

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
                // fixed gap.
                if (between) Spacer(with(row) { GlanceModifier.defaultWeight() })
                else if (gap > 0.dp) Spacer(GlanceModifier.width(gap))
            }
            KitRender.RowChild(row, c, cctx, weight = !between)
        }
    }
}
