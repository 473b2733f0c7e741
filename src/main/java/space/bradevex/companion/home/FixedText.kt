/*
 * Stores one fixed set of text arguments when constructed and passes them unchanged to T on each
 * invocation, so the same text can be redrawn without repeating its arguments.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.TextUnit
import androidx.glance.GlanceModifier
import androidx.glance.text.TextAlign

// Re-runs T with the arguments it was last composed with.
private class FixedText(
    private val text: String,
    private val modifier: GlanceModifier,
    private val fontSize: TextUnit,
    private val color: Col,
    private val bold: Boolean,
    private val italic: Boolean,
    private val maxLines: Int,
    private val textAlign: TextAlign,
) {
    /**
     * Composable, so it can only be invoked from inside a composition.
     */
    @Composable
    operator fun invoke() {
        T(text, modifier, fontSize, color, bold, italic, maxLines, textAlign)
    }
}
