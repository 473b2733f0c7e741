package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.glance.GlanceModifier
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.fillMaxWidth

/** Column content that renders [root] at full width, not as a column. */
internal fun KitRenderColumnContent(
    root: Kit.Block,
    ctx: Kit.Ctx,
): @Composable ColumnScope.() -> Unit = {
    KitRender.Block(root, ctx, GlanceModifier.fillMaxWidth(), false)
}
