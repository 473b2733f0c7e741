/*
 * Handles a tap on a home-widget button: the button id comes from the action parameters, the
 * signed-in check and press request run on the IO dispatcher, and the resulting text is toasted on
 * the main thread.
 */
package space.bradevex.companion.home

import android.content.Context
import android.widget.Toast
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.action.ActionCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Tapping a button on the home widget asks the server to press it; the outcome
 *  is shown as a short toast. */
class ButtonPressAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // A tap without a button id does nothing, not even a toast.
        val id = parameters[BUTTON] ?: return
        val message = withContext(Dispatchers.IO) {
            val me = HomeApi.me(context) ?: return@withContext "Sign in to Bradevex first."
            val r = HomeApi.press(context, me, id)
            // An empty or non-JSON body gives null, so the text falls back to one chosen by r.ok.
            val body = runCatching { JSONObject(r.body ?: "") }.getOrNull()
            body?.optString("message")?.takeIf { it.isNotBlank() }
                ?: if (r.ok) "Done ✓" else "Couldn't press it right now."
        }
        withContext(Dispatchers.Main) {
            Toast.makeText(context.applicationContext, message, Toast.LENGTH_SHORT).show()
        }
    }

    companion object {
        val BUTTON = ActionParameters.Key<String>("button")
    }
}
