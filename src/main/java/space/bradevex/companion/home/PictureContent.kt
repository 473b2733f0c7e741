/*
 * Displays an optional bitmap filling its area, scaled by ContentScale.Fit so the whole image
 * stays visible.
 */
package space.bradevex.companion.home

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.layout.ContentScale
import androidx.glance.layout.fillMaxSize

internal class PictureContent(private val bitmap: Bitmap?, private val caption: String?) {
    @Composable
    operator fun invoke() {
        if (bitmap != null) {
            // The caption becomes the image's content description, which may be null.
            Image(ImageProvider(bitmap), caption, GlanceModifier.fillMaxSize(), ContentScale.Fit)
        } else {
            // No bitmap: show a placeholder glyph instead.
            T("🖼️", size = 28.sp)
        }
    }
}
