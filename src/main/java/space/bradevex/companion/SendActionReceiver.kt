package space.bradevex.companion

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** The ring notification's Stop button and swipe-away. */
class SendActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Ringer.ACTION_STOP) Ringer.stop(context)
    }
}
