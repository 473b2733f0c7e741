package space.bradevex.companion.automation

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.hardware.camera2.CameraManager
import android.media.AudioAttributes
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.roundToInt
import org.json.JSONObject
import space.bradevex.companion.Inbox
import space.bradevex.companion.R
import space.bradevex.companion.Ringer
import space.bradevex.companion.Updater

/**
 * Runs the actions automations send to this phone. A feature the phone lacks is reported back
 * with a message instead of being skipped silently.
 */
object ActionRunner {

    const val CHANNEL = "bradevex.automations"
    const val CHANNEL_ASK = "bradevex.automations.ask"
    /**
     * An ARGB color packed into an Int.
     */
    const val BRAND = 0xFF8B6DFF.toInt()

    /** Tag prefix of the "tap to open" notifications posted by [offer]. */
    private const val OPEN_TAG = "auto-open:"

    private val main = Handler(Looper.getMainLooper())

    /** Every action type this phone has a handler for; something else is "update the app",
     *  not an error. */
    private val types = setOf(
        "notify", "vibrate", "flashlight", "speak", "open_url", "open_app", "set_volume",
        "ring", "clipboard", "do_not_disturb", "ask", "ask_text", "ask_number",
        "media", "get_values",
    )

    fun knows(type: String) = type in types

    /** Display title of an action type, falling back to the type itself made readable. */
    fun title(type: String): String {
        Features.action(type)?.title?.let { return it }
        val s = type.replace('_', ' ')
        // "open_url" becomes "Open url".
        val cap = if (s.isEmpty()) s else s[0].uppercase() + s.substring(1)
        // A type of "" or "_" has nothing readable left, so it falls back to "Action".
        return cap.ifBlank { "Action" }
    }

    class Job(
        val id: String,
        val type: String,
        val params: JSONObject,
        val automation: String?,
        val expiresAt: Long?,
        /** Set when the run is a test. */
        val test: Boolean = false,
    )

    /** Completion callback; [outputs] are this action's readings (null when it read none). */
    fun interface Done {
        fun done(ok: Boolean, message: String?, outputs: JSONObject?)
    }

    /**
     * Run one action; the callback is called at most once, on any thread.
     */
    fun run(context: Context, job: Job, done: Done) {
        // Wraps the caller's callback so only the first report gets through. speak() can report
        // from both its progress listener and its 90 s timeout, and the catch blocks below may
        // follow a report already made.
        val settled = AtomicBoolean(false)
        val outer = done
        // Shadows the parameter, so every branch, including the catch blocks, can only use the
        // guarded callback.
        val done = Done { ok, message, outputs ->
            if (settled.compareAndSet(false, true)) outer.done(ok, message, outputs)
        }
        try {
            when (job.type) {
                "notify" -> notify(context, job, done)
                "open_url" -> openUrl(context, job, done)
                "open_app" -> openApp(context, job, done)
                "vibrate" -> vibrate(context, job.params, done)
                "flashlight" -> flashlight(context, job.params, done)
                "speak" -> speak(context, job.params, done)
                "set_volume" -> setVolume(context, job.params, done)
                "ring" -> ring(context, job, done)
                "clipboard" -> clipboard(context, job.params, done)
                "do_not_disturb" -> doNotDisturb(context, job.params, done)
                "media" -> media(context, job.params, done)
                "get_values" -> getValues(context, job.params, done)
                // Questions are handed to Questions and do not report through done here.
                "ask", "ask_text", "ask_number" -> Questions.ask(context, job)
                // An unknown type may be one that a newer version of the app knows.
                else -> done.done(false, "This phone can't do that (update the Bradevex app?)", null)
            }
        } catch (e: SecurityException) {
            // Must stay ahead of the general catch, since SecurityException is also an Exception
            // and would otherwise get the vaguer message.
            done.done(false, "Android didn't allow it", null)
        } catch (e: Exception) {
            done.done(false, "Something went wrong on the phone", null)
        }
    }

    /** Take back whatever is on the screen because of this move; true when something was. */
    fun cancel(context: Context, id: String): Boolean =
        context.getSystemService(NotificationManager::class.java).let { nm ->
            // Either a link offered by notification or a question on the screen may be showing.
            val note = runCatching {
                // Reading active notifications can throw; that counts as "none showing".
                nm.activeNotifications.any { it.tag == OPEN_TAG + id }
            }.getOrDefault(false)
            // Tag plus id 1 is the same pair offer() posts with, so only this job's link is
            // removed.
            if (note) nm.cancel(OPEN_TAG + id, 1)
            // Questions.close is evaluated first, so it always runs even when a notification was
            // already found.
            Questions.close(context, id) || note
        }

    /** First non-blank string among the keys a param might be spelled with. */
    fun JSONObject.str(vararg names: String): String? {
        for (name in names) {
            // optString on a JSON null gives the text "null", so null entries are skipped before
            // it is called.
            if (!has(name) || isNull(name)) continue
            // A blank value falls through to the next name, e.g. {"message":" ","text":"hi"} gives
            // "hi".
            optString(name).trim().takeIf { it.isNotEmpty() }?.let { return it }
        }
        return null
    }

    /** [str] and [num] called as plain functions, the way Questions reads its params. */
    @JvmName("strOf") fun str(p: JSONObject, vararg names: String) = p.str(*names)
    @JvmName("numOf") fun num(p: JSONObject, vararg names: String) = p.num(*names)

    /** As [str], for numbers; strings are parsed too, with an optional trailing "%". */
    fun JSONObject.num(vararg names: String): Double? {
        for (name in names) {
            if (!has(name) || isNull(name)) continue
            when (val v = opt(name)) {
                is Number -> return v.toDouble()
                is String -> v.trim().removeSuffix("%").toDoubleOrNull()?.let { return it }
                else -> Unit
            }
        }
        return null
    }

    /** As [str], for flags (JSON booleans, numbers, or strings such as "true", "1", "on", "yes"). */
    fun JSONObject.bool(vararg names: String): Boolean? {
        for (name in names) {
            if (!has(name) || isNull(name)) continue
            when (val v = opt(name)) {
                is Boolean -> return v
                is String -> return v.equals("true", true) || v == "1" || v.equals("on", true) || v.equals("yes", true)
                is Number -> return v.toInt() != 0
                else -> Unit
            }
        }
        return null
    }

    /**
     * Creating a channel that exists again keeps the user's settings for it. The ids in CHANNEL
     * and CHANNEL_ASK are what those settings are tied to.
     */
    fun channels(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannels(
            listOf(
                NotificationChannel(
                    CHANNEL, "Automations", NotificationManager.IMPORTANCE_HIGH,
                ).apply { description = "Links and apps your automations open, when Android doesn't let them open by themselves." },
                NotificationChannel(
                    CHANNEL_ASK, "Questions from automations", NotificationManager.IMPORTANCE_HIGH,
                ).apply { description = "When an automation asks you something on this phone." },
            ),
        )
    }

    // --- individual actions ---

    private fun notify(context: Context, job: Job, done: Done) {
        val p = job.params
        // Lengths are capped: 200 characters of title and 4000 of message.
        val title = p.str("title")?.take(200)
        val message = p.str("message", "text")?.take(4000)
        if (title == null && message == null) {
            done.done(false, "The notification is empty", null); return
        }
        // Built in the shape of a Bradevex message, so Inbox can show it.
        val msg = JSONObject().apply {
            // The "auto-" prefix separates these ids from those of other messages.
            put("id", "auto-" + job.id)
            // Optional key chosen by the automation, sent as the sequence id.
            p.str("key")?.let { put("sequence_id", "auto-key-" + it.take(64)) }
            put("title", title ?: (job.automation ?: "Bradevex"))
            message?.let { put("message", it) }
            // Clamped to 1..5 after truncation, e.g. 9.7 becomes 9, then 5.
            p.num("priority")?.let { put("priority", it.toInt().coerceIn(1, 5)) }
            // A click link that is not http(s) is dropped silently, and the notification is still
            // shown.
            p.str("click")?.takeIf { it.startsWith("https://", true) || it.startsWith("http://", true) }
                ?.let { put("click", it) }
            // Unix time in seconds.
            put("time", System.currentTimeMillis() / 1000)
        }
        Inbox.ensureChannels(context)
        Inbox.show(context, msg)
        done.done(true, null, null)
    }

    private fun vibrator(context: Context): Vibrator =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // VibratorManager exists from Android 12 (S); earlier versions have only the Vibrator
            // service.
            context.getSystemService(VibratorManager::class.java).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Vibrator::class.java)
        }

    private fun vibrate(context: Context, p: JSONObject, done: Done) {
        val pattern = p.str("pattern")?.lowercase()
        // Each timing array is a delay followed by alternating on and off lengths in ms. The
        // leading 0 starts at once, and -1 below plays it without repeating.
        val timings = when (pattern) {
            "long" -> longArrayOf(0, 1200)
            "double" -> longArrayOf(0, 200, 150, 200)
            "heartbeat" -> longArrayOf(0, 120, 100, 250, 700, 120, 100, 250)
            else -> longArrayOf(0, 300)
        }
        val vibrator = vibrator(context)
        if (!vibrator.hasVibrator()) { done.done(false, "This phone can't vibrate", null); return }
        vibrator.vibrate(VibrationEffect.createWaveform(timings, -1))
        done.done(true, null, null)
    }

    // The pending torch timer, touched on the main thread; a new torch action cancels it.
    internal var torchTimer: Runnable? = null

    @Volatile
    internal var torchOn: Boolean = false
    private var torchWatched = false

    private fun flashlight(context: Context, p: JSONObject, done: Done) {
        val camera = context.getSystemService(CameraManager::class.java)
        val id = Features.torchCamera(context)
        if (id == null) { done.done(false, "This phone has no flashlight", null); return }
        // Every path below touches the shared torch state, so all of them run on the main loop.
        main.post {
            // Follow torch changes made elsewhere, so the toggle below reads the real state.
            if (!torchWatched) {
                // Set on the main loop only, so the callback is registered at most once for the
                // process.
                torchWatched = true
                camera.registerTorchCallback(
                    object : CameraManager.TorchCallback() {
                        override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
                            if (cameraId == id) torchOn = enabled
                        }
                    },
                    main,
                )
            }
            // Cancels an earlier blink or timed-off, so it cannot override the state this action
            // sets.
            torchTimer?.let { main.removeCallbacks(it) }
            torchTimer = null
            val forSeconds = p.num("seconds")
            when (val state = p.str("state")?.lowercase() ?: "toggle") {
                "blink" -> {
                    // Defaults to 5 s, clamped to 1..60 s. A value of 0 still blinks for 1 s.
                    val seconds = (forSeconds ?: 5.0).coerceIn(1.0, 60.0)
                    val until = SystemClock.elapsedRealtime() + (seconds * 1000).toLong()
                    // Starts as lit because the torch is switched on just below; the first tick,
                    // 250 ms later, turns it off.
                    var lit = true
                    // Flips the torch every 250 ms until the deadline, then turns it off.
                    val tick = object : Runnable {
                        override fun run() {
                            if (SystemClock.elapsedRealtime() >= until) {
                                setTorch(camera, id, false)
                                torchTimer = null
                                return
                            }
                            lit = !lit
                            // A torch that stops answering mid-blink ends the blink and leaves the
                            // timer cleared.
                            if (!setTorch(camera, id, lit)) { torchTimer = null; return }
                            main.postDelayed(this, 250)
                        }
                    }
                    // Turn on first, so a camera that will not open is reported right away.
                    if (!setTorch(camera, id, true)) {
                        done.done(false, "The flashlight is busy (the camera may be in use)", null)
                        return@post
                    }
                    lit = true
                    torchTimer = tick
                    main.postDelayed(tick, 250)
                    // Whole seconds, truncated: 2.7 s is 2700 ms and reads "2 seconds".
                    done.done(true, "Blinking for ${(seconds * 1000).toLong() / 1000} seconds", null)
                }
                else -> {
                    // An unknown state is reported, not treated as "off".
                    state.takeIf { it == "on" || it == "off" || it == "toggle" }
                        ?: run { done.done(false, "Unknown flashlight setting “$state”", null); return@post }
                    // torchOn follows both setTorch and the torch callback, so a toggle also sees
                    // changes made by other apps.
                    val turnOn = when (state) { "on" -> true; "off" -> false; else -> !torchOn }
                    if (!setTorch(camera, id, turnOn)) {
                        done.done(false, "The flashlight is busy (the camera may be in use)", null)
                        return@post
                    }
                    // A timed switch-off is only armed when turning on; "seconds" with "off" is
                    // ignored.
                    if (turnOn && forSeconds != null && forSeconds > 0.0) {
                        val off = Runnable { setTorch(camera, id, false); torchTimer = null }
                        torchTimer = off
                        // The delay is capped at 3600 s, i.e. 3 600 000 ms.
                        main.postDelayed(off, (forSeconds.coerceAtMost(3600.0) * 1000).toLong())
                        done.done(true, "Flashlight on for ${forSeconds.roundToInt()} seconds", null)
                    } else {
                        done.done(true, if (turnOn) "Flashlight on" else "Flashlight off", null)
                    }
                }
            }
        }
    }

    /** The single place the torch changes, so the shared state the toggle reads stays in step. */
    private fun setTorch(camera: CameraManager, id: String, on: Boolean): Boolean =
        try {
            camera.setTorchMode(id, on)
            // Updated only after setTorchMode succeeded, so a failed change leaves the recorded
            // state untouched.
            torchOn = on
            true
        } catch (e: Exception) {
            false
        }

    private fun speak(context: Context, p: JSONObject, done: Done) {
        val text = p.str("text", "message")?.take(500)
            ?: run { done.done(false, "Nothing to say", null); return }
        val appContext = context.applicationContext
        var tts: TextToSpeech? = null
        // Shuts the engine down on the main loop and reports the result.
        val finish = { ok: Boolean, message: String? ->
            main.post {
                // Errors from shutting down are ignored; the result is reported either way.
                try { tts?.shutdown() } catch (e: Throwable) {}
            }
            done.done(ok, message, null)
        }
        main.post {
            tts = TextToSpeech(appContext) { status ->
                val engine = tts
                if (status != TextToSpeech.SUCCESS || engine == null) {
                    finish(false, "This phone has no text-to-speech voice")
                    return@TextToSpeech
                }
                p.str("language")?.let { lang ->
                    val r = engine.setLanguage(Locale.forLanguageTag(lang))
                    if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
                        // An unavailable language falls back to the default locale rather than
                        // failing.
                        engine.setLanguage(Locale.getDefault())
                    }
                }
                engine.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ASSISTANT)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),
                )
                engine.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(id: String?) {}
                    override fun onDone(id: String?) { finish(true, "Said it") }
                    @Deprecated("Deprecated in Java")
                    override fun onError(id: String?) { finish(false, "The phone couldn't say it") }
                })
                // A failed speak() queues nothing, so no progress callback will follow.
                val heard = engine.speak(text, TextToSpeech.QUEUE_ADD, Bundle(), "bradevex")
                if (heard != TextToSpeech.SUCCESS) {
                    finish(false, "The phone couldn't say it")
                }
            }
            // Stop waiting for an engine that never calls back.
            main.postDelayed({ finish(true, null) }, 90_000)
        }
    }

    private fun openUrl(context: Context, job: Job, done: Done) {
        var url = job.params.str("url")
            ?: run { done.done(false, "No link to open", null); return }
        // A link with no scheme is meant as https; a link with one that isn't http(s) is not ours
        // to open (intent:, data:, content: and friends reach places the person never chose).
        if (!Regex("^[a-zA-Z][a-zA-Z0-9+.-]*:").containsMatchIn(url)) url = "https://$url"
        val uri = Uri.parse(url)
        // Also refuses http(s) links with no host and any link over 4000 characters.
        if (uri.scheme?.lowercase() !in setOf("http", "https") || uri.host.isNullOrBlank() || url.length > 4000) {
            done.done(false, "Only http and https links can be opened", null)
            return
        }
        val intent = Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        open(context, intent, uri.host ?: url, job, done)
    }

    private fun openApp(context: Context, job: Job, done: Done) {
        val wanted = job.params.str("app", "package")
            ?: run { done.done(false, "No app picked", null); return }
        val wantedName = job.params.str("label")
        // The label is tried only when the app or package value matched nothing.
        val app = findApp(context, wanted) ?: wantedName?.let { findApp(context, it) }
            ?: run { done.done(false, "“${wantedName ?: wanted}” isn't installed on this phone", null); return }
        // first is the display name, second the package name.
        val intent = context.packageManager.getLaunchIntentForPackage(app.second)
            ?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ?: run { done.done(false, "“${app.first}” can't be opened", null); return }
        open(context, intent, app.first, job, done)
    }

    /** Resolve a launchable app the way a person means: package first, then exact name, then by
     *  what they typed. Ties go to the shorter name ("Clock" before "Clock (Work profile)"). */
    fun findApp(context: Context, wanted: String): Pair<String, String>? {
        val apps = Features.launchableApps(context)
        val w = wanted.trim().lowercase()
        return apps.find { it.second.lowercase() == w }
            ?: apps.find { it.first.lowercase() == w }
            ?: apps.filter { it.first.lowercase().startsWith(w) }.minByOrNull { it.first.length }
            ?: if (w.length >= 3) apps.filter { it.first.lowercase().contains(w) }.minByOrNull { it.first.length } else null
    }

    /**
     * Open [intent]. While the app is in the foreground it is started directly; from the
     * background a 1x1 overlay window is shown first (when the overlay permission is granted)
     * and removed again after a moment. Without the permission, or when the start fails, the
     * link is offered as a notification to tap.
     */
    private fun open(context: Context, intent: Intent, label: String, job: Job, done: Done) {
        // In the foreground the start is tried directly; a failure still falls back to the
        // notification.
        if (Updater.foreground) {
            main.post {
                if (runCatching { context.startActivity(intent) }.isSuccess) {
                    done.done(true, "Opened $label", null)
                } else offer(context, intent, label, job, done)
            }
            return
        }
        if (Settings.canDrawOverlays(context)) {
            main.post {
                val wm = context.getSystemService(WindowManager::class.java)
                val view = View(context)
                val shown = runCatching {
                    // A 1x1 window that takes no touches or focus, added before the start from the
                    // background.
                    wm.addView(
                        view,
                        WindowManager.LayoutParams(
                            1, 1,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.TRANSLUCENT,
                        ),
                    )
                }.isSuccess
                main.postDelayed({
                    val launched = runCatching { context.startActivity(intent) }.isSuccess
                    // The overlay stays 1.5 s after the start attempt, then is removed, and only
                    // if it was added.
                    main.postDelayed(
                        { if (shown) runCatching { wm.removeView(view) } }, 1500,
                    )
                    if (launched) done.done(true, "Opened $label", null)
                    else offer(context, intent, label, job, done)
                }, if (shown) 150 else 0)
            }
            return
        }
        offer(context, intent, label, job, done)
    }

    /**
     * The fallback: put a tappable link in the shade, expiring with the job, and say so in the
     * result.
     */
    private fun offer(context: Context, intent: Intent, label: String, job: Job, done: Done) {
        channels(context)
        val pending = PendingIntent.getActivity(
            context, (OPEN_TAG + job.id).hashCode(), intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val note = Notification.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notify)
            .setColor(BRAND)
            .setContentTitle("Tap to open $label")
            .setContentText(job.automation?.let { "From your automation “$it”" } ?: "From one of your automations")
            .setContentIntent(pending)
            .setAutoCancel(true)
            .apply {
                // expiresAt is in seconds. The timeout is never under 60 s, so a job that expires
                // in 10 s, or has already expired, still shows for 60 000 ms.
                job.expiresAt?.let { setTimeoutAfter((it * 1000 - System.currentTimeMillis()).coerceAtLeast(60_000)) }
            }
            .build()
        context.getSystemService(NotificationManager::class.java)
            .notify(OPEN_TAG + job.id, 1, note)
        // Reported as success, since the link did reach the person.
        done.done(true, "Shown as a notification to tap (Android didn't let it open by itself)", null)
    }

    private fun setVolume(context: Context, p: JSONObject, done: Done) {
        val audio = context.getSystemService(AudioManager::class.java)
        val (stream, name) = when (p.str("stream")?.lowercase()) {
            "media", "music", null -> AudioManager.STREAM_MUSIC to "Media"
            "ring", "ringer" -> AudioManager.STREAM_RING to "Ringer"
            "notification" -> AudioManager.STREAM_NOTIFICATION to "Notification"
            "alarm" -> AudioManager.STREAM_ALARM to "Alarm"
            "call" -> AudioManager.STREAM_VOICE_CALL to "Call"
            else -> { done.done(false, "Unknown volume (media, ring, notification or alarm)", null); return }
        }
        val percent = p.num("level") ?: run { done.done(false, "No volume level given", null); return }
        val max = audio.getStreamMaxVolume(stream)
        val min = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) audio.getStreamMinVolume(stream) else 0
        // For example, 50% of a max of 15 is 7.5, which rounds to 8, then is raised to the
        // stream's minimum if below it.
        val level = (percent.coerceIn(0.0, 100.0) / 100.0 * max).roundToInt().coerceIn(min, max)
        try {
            // Flags 0: no volume panel or sound is shown.
            audio.setStreamVolume(stream, level, 0)
        } catch (e: SecurityException) {
            // Android refuses some volume changes without Do Not Disturb access.
            done.done(false, "Silencing the ringer needs Do Not Disturb access on the phone", null)
            return
        }
        // Reports the level actually set: 8 of 15 reads "53%". The max is at least 1 to avoid
        // dividing by zero.
        done.done(true, "$name volume at ${(level * 100.0 / max.coerceAtLeast(1)).roundToInt()}%", null)
    }

    /** Ring this phone for the given number of seconds (5 to 120, 30 when not given). */
    private fun ring(context: Context, job: Job, done: Done) {
        // 30 s when not given; e.g. 200 becomes 120 and 2 becomes 5.
        val seconds = (job.params.num("seconds") ?: 30.0).coerceIn(5.0, 120.0)
        val who = job.automation?.let { "your automation “$it”" } ?: "an automation"
        Ringer.start(context, who, (seconds * 1000).toLong())
        done.done(true, "Ringing for ${seconds.roundToInt()} seconds", null)
    }

    /** Put text (up to 4000 characters) on the clipboard. */
    private fun clipboard(context: Context, p: JSONObject, done: Done) {
        val text = p.str("text") ?: run { done.done(false, "Nothing to copy", null); return }
        // The clipboard is set from the main loop.
        main.post {
            runCatching {
                context.getSystemService(ClipboardManager::class.java)
                    .setPrimaryClip(ClipData.newPlainText("From an automation", text.take(4000)))
            }.onSuccess { done.done(true, "Copied", null) }
                .getOrElse { done.done(false, "Android didn't allow it", null) }
        }
    }

    /** Set Do Not Disturb; needs notification policy access. */
    private fun doNotDisturb(context: Context, p: JSONObject, done: Done) {
        val nm = context.getSystemService(NotificationManager::class.java)
        if (!nm.isNotificationPolicyAccessGranted) {
            done.done(false, "Needs Do Not Disturb access on the phone", null)
            return
        }
        // No state means on, which is the priority-only filter.
        val state = p.str("state")?.lowercase() ?: "on"
        val filter = when (state) {
            "on" -> NotificationManager.INTERRUPTION_FILTER_PRIORITY
            "off" -> NotificationManager.INTERRUPTION_FILTER_ALL
            "priority" -> NotificationManager.INTERRUPTION_FILTER_PRIORITY
            "alarms" -> NotificationManager.INTERRUPTION_FILTER_ALARMS
            "silent", "total" -> NotificationManager.INTERRUPTION_FILTER_NONE
            else -> { done.done(false, "Unknown Do Not Disturb setting “$state”", null); return }
        }
        nm.setInterruptionFilter(filter)
        // Every filter other than ALL reads as on.
        done.done(true, if (filter == NotificationManager.INTERRUPTION_FILTER_ALL) "Do Not Disturb off" else "Do Not Disturb on", null)
    }

    /** Music control via media key events, the way headset buttons send them, so it reaches
     *  whatever player is active. */
    private fun media(context: Context, p: JSONObject, done: Done) {
        val key = when (p.str("command")?.lowercase()) {
            "next" -> KeyEvent.KEYCODE_MEDIA_NEXT
            "previous" -> KeyEvent.KEYCODE_MEDIA_PREVIOUS
            "play" -> KeyEvent.KEYCODE_MEDIA_PLAY
            "pause" -> KeyEvent.KEYCODE_MEDIA_PAUSE
            "stop" -> KeyEvent.KEYCODE_MEDIA_STOP
            null, "play_pause" -> KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
            else -> { done.done(false, "Unknown music control", null); return }
        }
        val audio = context.getSystemService(AudioManager::class.java)
        // A down followed by an up, like one button press; the up completes the press.
        audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
        audio.dispatchMediaKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
        done.done(true, null, null)
    }

    /** Read the phone values the server asked for and return them as outputs. */
    private fun getValues(context: Context, p: JSONObject, done: Done) {
        val fields = Automations.strings(p, "fields")
        // Read off the calling thread.
        Automations.background {
            val (outputs, missing) = Values.read(context, fields)
            // Success even when some fields were not shared; the missing ones are named in the
            // message.
            done.done(true, missing.takeIf { it.isNotEmpty() }?.let { "Not shared by the phone: ${it.joinToString(", ")}" }, outputs)
        }
    }
}
