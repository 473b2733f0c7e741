package space.bradevex.companion.automation

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import space.bradevex.companion.appDark

// AskContent is the root Compose tree: the question dialog in the app's dark colour scheme.
@Composable
fun AskContent(
    q: Questions.Question,
    activity: AskActivity,
    firstError: String? = null,
) {
    // firstError seeds the field's error, so the dialog can open already showing a rejection.
    MaterialTheme(colorScheme = appDark) {
        AskDialog(q, activity, firstError)
    }
}
