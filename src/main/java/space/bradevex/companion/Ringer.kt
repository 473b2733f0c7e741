/*
 * Rings the phone at full alarm volume until it is stopped or a timer expires, with a looping
 * alarm-usage sound, vibration and a full-screen notification. The public start and stop calls
 * post to the main looper, so startNow, stopNow, the timeout and the beep loop all run in sequence
 * on one thread and share the fields without locking. startNow saves the alarm volume, raises it,
 * plays a system sound and falls back to a tone generator. stopNow undoes each of these steps and
 * restores the volume. The Compose states let UI such as RingActivity observe whether a ring is
 * active and who sent it.
 */
package space.bradevex.companion

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.media.ToneGenerator
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.toArgb

/**
 * Makes this phone ring at full alarm volume, with vibration and a
 * full-screen notification carrying a Stop action, until it is stopped or
 * the timer runs out.
 */
object Ringer {
    /**
     * Channel id for the ring notification, created again on every showNotification call.
     */
    private const val CHANNEL = "bradevex.ring"
    /**
     * The same id is used for notify and cancel, so a new ring replaces the card instead of
     * stacking a second one.
     */
    private const val NOTIFICATION_ID = 77
    /**
     * Upper bound for both the default duration and the clamp in start: 120 000 ms, which is two
     * minutes.
     */
    private const val MAX_MS = 120_000L
    /**
     * Used as the action of the Stop and delete broadcasts sent to SendActionReceiver.
     */
    const val ACTION_STOP = "space.bradevex.companion.ring.STOP"

    // Compose-observable ringing state.
    private val ringingState = mutableStateOf(false)
    /**
     * Read by the beep loop and startNow, and set only on the main thread.
     */
    val ringing: Boolean get() = ringingState.value

    /**
     * The sender's name, set on every start before the notification is built so the card text
     * shows the newest sender.
     */
    private val fromState = mutableStateOf<String?>(null)
    val from: String? get() = fromState.value
    private var player: MediaPlayer? = null
    private var tone: ToneGenerator? = null
    /**
     * -1 means there is no saved volume to restore.
     */
    private var savedVolume = -1
    /**
     * Handler on the main looper, which serializes all ring state changes and timers.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set in startNow so the timeout runnable has a context to pass to stopNow.
     */
    private var appContext: Context? = null
    /**
     * If appContext is still null, the timeout does nothing.
     */
    private val timeout = Runnable { appContext?.let { stopNow(it) } }

    // Repeats a tone every 1.2 s while ringing.
    private val beep =
        object : Runnable {
            // Once ringing is false the loop stops rescheduling itself, so a pending beep after a
            // stop ends the loop without sound.
            override fun run() {
                if (!ringing) return
                // Each tone lasts 900 ms and repeats every 1200 ms, which leaves about 300 ms of
                // silence between beeps.
                runCatching { tone?.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 900) }
                main.postDelayed(this, 1200)
            }
        }

    /** Start ringing for [forMs], clamped to 1 s..2 min.
     *  A ring already in progress keeps going; only its stop timer and
     *  notification are refreshed. */
    fun start(
        context: Context,
        fromDevice: String?,
        forMs: Long = MAX_MS,
    ) {
        // The application context is kept instead of the caller's context, because it outlives any
        // activity that calls this.
        val app = context.applicationContext
        // Example of the clamp: 500 becomes 1000, 300 000 becomes 120 000, and 45 000 stays 45
        // 000.
        main.post { startNow(app, fromDevice, forMs.coerceIn(1000L, MAX_MS)) }
    }

    /** Stop now. */
    fun stop(context: Context) {
        // Posting means a stop queued after a start runs after that start has finished.
        val app = context.applicationContext
        main.post { stopNow(app) }
    }

    private fun startNow(
        c: Context,
        fromDevice: String?,
        forMs: Long,
    ) {
        appContext = c
        // While already ringing, only the timer and notification are refreshed.
        fromState.value = fromDevice
        // The old timer is removed first, so only one timeout is ever pending and a repeated start
        // restarts the countdown from now.
        main.removeCallbacks(timeout)
        main.postDelayed(timeout, forMs)
        showNotification(c) // update the Stop card with the new sender
        // The early return stops a second player, tone loop or vibration from starting on top of a
        // running ring.
        if (ringing) return
        ringingState.value = true
        val am = c.getSystemService(AudioManager::class.java)
        // Alarm stream up to max; the previous volume is restored in stopNow.
        runCatching {
            // The volume is saved before the stream is raised. If either call throws, the
            // runCatching keeps ringing going.
            savedVolume = am.getStreamVolume(AudioManager.STREAM_ALARM)
            am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0)
        }
        // This is the first of three outputs: a looping sound, then beeps if no sound started,
        // then vibration.
        player = playLoop(c)
        // Last resort if no system ringtone resolved: the tone generator beeps
        // through the alarm stream with the same immunity to silent mode.
        if (player == null) beepLoop()
        // Vibration starts in both sound cases and is cancelled in stopNow.
        vibrate(c)
    }

    private fun stopNow(c: Context) {
        // The timers and the notification are cleared even when no ring is active, so a stray
        // timer or a leftover card is still removed.
        main.removeCallbacks(timeout)
        main.removeCallbacks(beep)
        c.getSystemService(NotificationManager::class.java).cancel(NOTIFICATION_ID)
        if (!ringingState.value) return
        // The flag is cleared before the players are released, so any beep that is still queued
        // sees ringing as false.
        ringingState.value = false
        runCatching { player?.stop() }
        runCatching { player?.release() }
        player = null
        runCatching { tone?.release() }
        tone = null
        vibrator(c)?.cancel()
        // The volume is restored only if it was saved, and the flag is reset to -1 so a second
        // stop cannot restore it again.
        if (savedVolume >= 0) {
            runCatching {
                c
                    .getSystemService(AudioManager::class.java)
                    .setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0)
            }
            savedVolume = -1
        }
    }

    /**
     * Loops the first system sound that plays: the default alarm, ringtone or
     * notification sound, then the default alarm URI, all with alarm usage.
     * Returns null if none could be started.
     */
    private fun playLoop(c: Context): MediaPlayer? {
        // The user's default alarm, ringtone and notification sounds are tried in that order.
        // Types whose lookup returns null or throws are dropped.
        val uris =
            listOf(RingtoneManager.TYPE_ALARM, RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION)
                .mapNotNull { type -> runCatching { RingtoneManager.getActualDefaultRingtoneUri(c, type) }.getOrNull() }
        // The generic default alarm URI is added at the end as a final candidate.
        for (uri in uris + listOfNotNull(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))) {
            // Each attempt uses a new player. One that fails is released inside the catch, so only
            // a player that is actually playing is returned.
            val mp = MediaPlayer()
            try {
                mp.setAudioAttributes(alarmAttributes())
                mp.setDataSource(c, uri)
                mp.isLooping = true
                mp.prepare()
                mp.start()
                return mp
            } catch (e: Exception) {
                mp.release()
            }
        }
        return null
    }

    private fun beepLoop() {
        // If ToneGenerator cannot be built, tone stays null and the beep loop runs without making
        // sound.
        tone =
            runCatching { ToneGenerator(AudioManager.STREAM_ALARM, 100) }.getOrNull()
        main.post(beep)
    }

    /**
     * Alarm usage routes playback through the alarm stream, which is the one raised in startNow.
     */
    private fun alarmAttributes(): AudioAttributes =
        AudioAttributes
            .Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

    /**
     * Returns null instead of throwing when the service is unavailable, so both vibrate and
     * stopNow can skip it.
     */
    private fun vibrator(c: Context): Vibrator? =
        runCatching {
            // From API 31 the default vibrator is taken from VibratorManager.
            if (Build.VERSION.SDK_INT >= 31) {
                c.getSystemService(VibratorManager::class.java).defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                c.getSystemService(Vibrator::class.java)
            }
        }.getOrNull()

    private fun vibrate(c: Context) {
        val v = vibrator(c) ?: return
        runCatching {
            // The pattern waits 0 ms, vibrates for 800 ms and pauses for 600 ms. A repeat index of
            // 0 loops it every 1.4 s until cancel is called.
            val effect = VibrationEffect.createWaveform(longArrayOf(0, 800, 600), 0)
            // From API 33, VibrationAttributes carries the alarm usage. Older versions pass the
            // AudioAttributes instead.
            if (Build.VERSION.SDK_INT >= 33) {
                v.vibrate(
                    effect,
                    VibrationAttributes
                        .createForUsage(VibrationAttributes.USAGE_ALARM),
                )
            } else {
                @Suppress("DEPRECATION")
                v.vibrate(effect, alarmAttributes())
            }
        }
    }

    private fun showNotification(c: Context) {
        val nm = c.getSystemService(NotificationManager::class.java)
        // Creating a channel that already exists does not reset settings the user has changed for
        // it.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, "Ring my phone", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "When you ring this phone from another device. The sound plays even on silent."
                // The channel has no sound or vibration of its own, so the card does not add a
                // second sound to the ring.
                setSound(null, null) // the ring sound is played separately; the channel stays mute
                enableVibration(false)
                setBypassDnd(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            },
        )
        // Full-screen intent: opens RingActivity, also over the lock screen.
        val full =
            PendingIntent.getActivity(
                c,
                "bradevex.ring.screen".hashCode(),
                Intent(c, RingActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        // The request code differs from the one for the full-screen intent, so the two
        // PendingIntents do not replace each other.
        val stop =
            PendingIntent.getBroadcast(
                c,
                "bradevex.ring.stop".hashCode(),
                Intent(c, SendActionReceiver::class.java).setAction(ACTION_STOP),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
        // Tapping the card opens RingActivity.
        // deleteIntent: a swipe-dismiss also stops the ring.
        val n =
            Notification
                .Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_notify)
                .setColor(brand.toArgb())
                .setContentTitle("Your phone is ringing")
                .setContentText(
                    if (from == null) {
                        "Tap Stop to stop it."
                    } else {
                        "Rung from $from. Tap Stop to stop it."
                    },
                ).setCategory(Notification.CATEGORY_ALARM)
                .setOngoing(true)
                .setShowWhen(true)
                .setContentIntent(full)
                .setFullScreenIntent(full, true)
                .setDeleteIntent(stop)
                .addAction(Notification.Action.Builder(null, "Stop", stop).build())
                .build()
        // If posting the card fails, the sound and vibration keep going.
        runCatching { nm.notify(NOTIFICATION_ID, n) }
    }
}
