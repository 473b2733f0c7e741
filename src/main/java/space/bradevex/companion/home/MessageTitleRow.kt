/*
 * Draws a message title row: a mark image fixed at 18 dp, a 6 dp gap, then the title in bold 14 sp
 * text wrapped to at most two lines.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.size
import androidx.glance.layout.width
import space.bradevex.companion.R

internal class MessageTitleRow(private val title: String) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // A null contentDescription marks the image as decorative, so accessibility services
        // announce only the title.
        Image(
            provider = ImageProvider(R.drawable.home_mark),
            contentDescription = null,
            modifier = GlanceModifier.size(18.dp)
        )
        Spacer(GlanceModifier.width(6.dp))
        // Only these four arguments are passed, so T's remaining parameters keep their defaults.
        T(text = title, fontSize = 14.sp, bold = true, maxLines = 2)
    }
}
