package space.bradevex.companion

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Messages from the station (`message`/`delete` events) as notifications, and the poll's connection status. */
object Inbox {
    enum class Status { Off, Connecting, Connected, Reconnecting }

    // Compose-observable, so the main screen follows the poll thread's writes.
    private val statusState = mutableStateOf(Status.Off)
    var status: Status
        get() = statusState.value
        set(v) { statusState.value = v }

    private const val CHANNEL = "bradevex.inbox."
    private const val ERRORS = "bradevex.inbox.errors"
    private const val TAG = "bradevex.inbox:"
    private const val ID = 1

    /** One channel per priority 1–5, so each keeps its own importance. */
    private val importance = listOf(
        NotificationManager.IMPORTANCE_MIN, NotificationManager.IMPORTANCE_LOW, NotificationManager.IMPORTANCE_DEFAULT,
        NotificationManager.IMPORTANCE_HIGH, NotificationManager.IMPORTANCE_HIGH,
    )
    private val names = listOf("Messages: min", "Messages: low", "Messages", "Messages: high", "Messages: urgent")

    fun ensureChannels(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)
        for (p in 1..5) nm.createNotificationChannel(NotificationChannel(CHANNEL + p, names[p - 1], importance[p - 1]))
        nm.createNotificationChannel(NotificationChannel(ERRORS, "Message actions", NotificationManager.IMPORTANCE_DEFAULT))
    }

    /** Posts a `message` event; a later message with the same sequence_id replaces it. */
    fun show(context: Context, m: JSONObject) {
        val id = m.optString("id")
        val seq = m.optString("sequence_id").takeIf { it.isNotBlank() }
        val tag = TAG + (seq ?: id)
        val priority = m.optInt("priority", 3).coerceIn(1, 5)
        val text = m.optString("message")
        val n = Notification.Builder(context, CHANNEL + priority)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(m.optString("title").ifBlank { "Bradevex" })
            .setContentText(text)
            .setStyle(Notification.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setExtras(android.os.Bundle().apply { putString("inbox.id", id); putString("inbox.seq", seq) })
        if (m.has("time")) n.setWhen(m.optLong("time") * 1000).setShowWhen(true)
        m.optString("click").takeIf { it.startsWith("http://", true) || it.startsWith("https://", true) }?.let {
            n.setContentIntent(PendingIntent.getActivity(context, tag.hashCode(),
                Intent(Intent.ACTION_VIEW, Uri.parse(it)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
        val actions = m.optJSONArray("actions")
        for (i in 0 until minOf(actions?.length() ?: 0, 3)) {
            val a = actions!!.optJSONObject(i) ?: continue
            val label = a.optString("label")
            val intent = Intent(context, NotificationActionReceiver::class.java)
                .putExtra("tag", tag).putExtra("id", ID).putExtra("clear", a.optBoolean("clear")).putExtra("label", label)
            when (a.optString("action")) {
                "http" -> intent.setAction("space.bradevex.companion.notify.HTTP").putExtra("url", a.optString("url"))
                    .putExtra("method", a.optString("method").ifBlank { null })
                    .putExtra("headers", a.optJSONObject("headers")?.toString())
                    .putExtra("body", if (a.has("body")) a.optString("body") else null)
                "copy" -> intent.setAction("space.bradevex.companion.notify.COPY").putExtra("value", a.optString("value"))
                else -> continue
            }
            val pi = PendingIntent.getBroadcast(context, (tag + i).hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            n.addAction(Notification.Action.Builder(null, label, pi).build())
        }
        runCatching { context.getSystemService(NotificationManager::class.java).notify(tag, ID, n.build()) }
    }

    /** A `delete` event removes the message it names by id or sequence_id. */
    fun delete(context: Context, d: JSONObject) {
        val nm = context.getSystemService(NotificationManager::class.java)
        val keys = listOf("id", "sequence_id").mapNotNull { d.optString(it).takeIf(String::isNotBlank) }
        for (key in keys) nm.cancel(TAG + key, ID)
        // A message kept under its sequence_id can also be deleted by its id.
        for (sbn in nm.activeNotifications) {
            if (sbn.notification.extras.getString("inbox.id") in keys) nm.cancel(sbn.tag, sbn.id)
        }
    }

    /** Sends an action button's request; null on success, else what went wrong. */
    fun runHttp(url: String, method: String, headers: String?, body: String?): String? {
        val conn = try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = method.uppercase(); connectTimeout = 10000; readTimeout = 15000
                headers?.let { h -> JSONObject(h).let { o -> o.keys().forEach { setRequestProperty(it, o.optString(it)) } } }
            }
        } catch (e: Exception) {
            return e.message ?: "Bad request"
        }
        return try {
            if (body != null) {
                conn.doOutput = true
                conn.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = conn.responseCode
            if (code in 200..299) null else "HTTP $code"
        } catch (e: Exception) {
            e.message ?: "Couldn't connect"
        } finally {
            conn.disconnect()
        }
    }

    /** Tells the user an action failed, next to the message it belongs to. */
    fun showError(context: Context, tag: String, id: Int, title: String, err: String) {
        ensureChannels(context)
        val n = Notification.Builder(context, ERRORS)
            .setSmallIcon(R.drawable.ic_notify)
            .setContentTitle(title)
            .setContentText(err)
            .setAutoCancel(true)
            .build()
        runCatching { context.getSystemService(NotificationManager::class.java).notify("$tag:error", id, n) }
    }

    fun cancel(context: Context, tag: String, id: Int) {
        context.getSystemService(NotificationManager::class.java).cancel(tag, id)
    }
}
