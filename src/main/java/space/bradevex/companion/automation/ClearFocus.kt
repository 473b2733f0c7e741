/*
 * Adapts a FocusManager into a no-argument callback that clears current focus.
 */
package space.bradevex.companion.automation

import androidx.compose.ui.focus.FocusManager

internal class ClearFocus(private val receiver: FocusManager) :
    Function0<Unit> {
    override fun invoke() = receiver.clearFocus()
}
