/*
 * Renders one block as a column child: KitRender.Block with a bare modifier and inRow false.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.glance.GlanceModifier

private class ColChildFirst(private val c: Kit.Block, private val ctx: Kit.Ctx) {
    @Composable
    operator fun invoke() {
        KitRender.Block(c, ctx, GlanceModifier, inRow = false)
    }
}
