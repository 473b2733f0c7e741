/*
 * Draws a circular avatar and, only when a status is given, a presence badge made of two centered
 * dots stacked in a box. The ring's colors depend on the ui flags, and the inner dot's color comes
 * from the status.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.size

// An avatar picture with an optional presence dot drawn on a contrasting ring.
internal class AvatarContent(
    private val url: String?,
    private val size: Dp,
    private val status: String?,
    private val ui: Ui,
) {
    @Composable
    operator fun invoke() {
        Pic(url, size, circle = true)
        status?.let {
            // The clear flag is checked before dark, so a UI with both set gets the clear pair.
            val ring = when {
                ui.clear -> Col(Color(0xFF16121F), Color.White)
                ui.dark -> Col(Color(0xFF16121F), Color(0xFF16121F))
                else -> Col(Color.White, Color.White)
            }
            // For a 40 dp avatar the badge is 13.6 dp and the status dot 8.8 dp, which leaves a
            // 2.4 dp ring around the dot.
            Box(modifier = GlanceModifier.size(size * 0.34f), contentAlignment = Alignment.Center) {
                Dot(ring, size * 0.34f)
                Dot(HomeRender.statusCol(ui, it), size * 0.22f)
            }
        }
    }
}
