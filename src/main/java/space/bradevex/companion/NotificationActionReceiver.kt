/*
 * Handles taps on notification action buttons, branching on the intent action: the HTTP action
 * sends a request on a daemon thread, and the COPY action puts a value on the clipboard. Both
 * address the notification by its tag and id extras, and they cancel it only when the clear extra
 * is set.
 */
package space.bradevex.companion

import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast
import kotlin.concurrent.thread

/**
 * Runs a notification's action button: sends the button's HTTP request, or
 * copies a value to the clipboard.
 */
class NotificationActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Without a tag there is no notification to address, so the broadcast is dropped.
        val tag = intent.getStringExtra("tag") ?: return
        val id = intent.getIntExtra("id", 0)
        val clear = intent.getBooleanExtra("clear", false)
        val label = intent.getStringExtra("label").orEmpty()
        val app = context.applicationContext
        when (intent.action) {
            "space.bradevex.companion.notify.HTTP" -> {
                val url = intent.getStringExtra("url") ?: return
                // An absent method falls back to POST.
                val method = intent.getStringExtra("method") ?: "POST"
                val headers = intent.getStringExtra("headers")
                val body = intent.getStringExtra("body")
                // goAsync keeps the broadcast alive after onReceive returns, and the finally block
                // releases it even if runHttp throws.
                val pending = goAsync()
                thread(isDaemon = true) {
                    try {
                        val err = Inbox.runHttp(url, method, headers, body)
                        // A non-null result from runHttp means failure, which leaves the
                        // notification in place and shows an error naming the label.
                        if (err != null) {
                            Inbox.showError(app, tag, id, "Couldn't run “$label”", err)
                        } else if (clear) {
                            Inbox.cancel(app, tag, id)
                        }
                    } finally {
                        pending.finish()
                    }
                }
            }
            "space.bradevex.companion.notify.COPY" -> {
                val value = intent.getStringExtra("value") ?: return
                val cm = app.getSystemService(ClipboardManager::class.java)
                cm.setPrimaryClip(ClipData.newPlainText(label, value))
                // Android 13+ shows its own "Copied" confirmation, so an app
                // toast would be a doubled notice — only older versions get one.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    Toast.makeText(app, "Copied", Toast.LENGTH_SHORT).show()
                }
                if (clear) Inbox.cancel(app, tag, id)
            }
        }
    }
}
