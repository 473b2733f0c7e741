/*
 * Draws a widget's background and content. When the look is GLASS, a sheen drawable sized to fill
 * the whole area comes first. A full-size column holding Body follows, with less padding when the
 * layout is small.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Column
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import space.bradevex.companion.R

internal class SheenAndBody(private val ui: Ui) {
    @Composable
    operator fun invoke() {
        if (ui.look == Look.GLASS) {
            Image(
                provider = ImageProvider(R.drawable.home_glass_sheen),
                contentDescription = null,
                modifier = GlanceModifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )
        }
        Column(
            modifier = GlanceModifier
                .fillMaxSize()
                .padding(if (ui.small) 10.dp else 14.dp)
        ) { Body(ui) }
    }
}
