package space.bradevex.companion.automation

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import org.json.JSONObject

/**
 * The notification listener behind the "notification_received" trigger. Granted in Settings
 * (Need.NotificationAccess); reports other apps' notifications, limited to the trigger's "apps"
 * when it lists any.
 */
class NotificationWatcher : NotificationListenerService() {

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // Our own notifications and ongoing ones (players, downloads) are not news.
        if (sbn.packageName == packageName || sbn.isOngoing) return
        Automations.ensureLoaded(this)
        val apps = Automations.strings(Automations.params("notification_received"), "apps")
        if (apps.isNotEmpty() && sbn.packageName !in apps) return
        val extras = sbn.notification.extras
        val appName = runCatching {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(sbn.packageName, 0)).toString()
        }.getOrDefault(sbn.packageName)
        Automations.report(this, "notification_received", JSONObject()
            .put("app", sbn.packageName)
            .put("app_name", appName)
            .put("title", extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: "")
            .put("text", extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: ""))
    }
}
