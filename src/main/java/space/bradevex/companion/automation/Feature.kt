package space.bradevex.companion.automation

import android.content.Context
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * A trigger ([isAction] false) or an action the phone offers. [needs] must all be granted for it
 * to run, [better] only improve it, and [available] says whether this phone can do it at all.
 */
class Feature(
    val isAction: Boolean,
    val type: String,
    val title: String,
    val description: String,
    val icon: ImageVector,
    val needs: (Context) -> List<Need> = { emptyList() },
    val better: (Context) -> List<Need> = { emptyList() },
    val available: (Context) -> Boolean = { true },
) {
    /** Its entry in Prefs.automationsOff; Values' entries start with "value:" instead. */
    val key: String get() = (if (isAction) "action:" else "trigger:") + type
}
