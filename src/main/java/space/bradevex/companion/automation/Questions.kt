/*
 * Turns an automation job into a question card in the notification shade, takes the answer back
 * through a broadcast receiver, checks it and reports exactly one outcome to Automations. ask
 * builds a Question, records it in open and names, posts it with show and schedules expire for the
 * deadline. Button taps, shade replies and swipes reach AskReceiver, which rebuilds the Question
 * from intent extras and calls answer or dismissed; a rejected answer reposts the same card with
 * the error. answer, dismissed, expire and close all go through finish, where the first caller
 * wins and later ones learn they came too late.
 */
package space.bradevex.companion.automation

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateListOf
import org.json.JSONObject
import space.bradevex.companion.R

/**
 * The questions an automation asks you, posted as notifications you can answer
 * from the shade, and the channel your answer goes back on.
 */
object Questions {

    /**
     * Prefixed to the question id to form the notification tag; the notification id is always 1,
     * so the tag alone tells questions apart, and showing and close find questions by this prefix.
     */
    private const val TAG = "auto-ask:"
    const val ACTION_ANSWER = "space.bradevex.companion.automation.ANSWER"
    const val ACTION_DISMISS = "space.bradevex.companion.automation.DISMISS"
    const val REPLY_KEY = "reply"
    const val EXTRA_AUTOMATION = "automation"
    const val EXTRA_CHOICE = "choice"
    const val EXTRA_CHOICES = "choices"
    const val EXTRA_ERROR = "error"
    const val EXTRA_EXPIRES = "expires"
    const val EXTRA_INDEX = "index"
    const val EXTRA_JOB = "job"
    const val EXTRA_KIND = "kind"
    const val EXTRA_MAX = "max"
    const val EXTRA_MESSAGE = "message"
    const val EXTRA_MIN = "min"
    const val EXTRA_PLACEHOLDER = "placeholder"
    const val EXTRA_TEXT = "text"
    const val EXTRA_TITLE = "title"

    /**
     * Runs the expiry timers and every change to closed, so both happen on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    // Ids you haven't answered yet.
    private val open = mutableSetOf<String>()

    /** Ids of questions already closed, as Compose state. */
    val closed = mutableStateListOf<String>()

    // Which automation each question came from.
    private val names = mutableMapOf<String, String>()

    // Ids that were already finished, so whichever path closes one second
    // notices it came too late.
    private val finished = mutableSetOf<String>()

    fun ask(context: Context, job: ActionRunner.Job) {
        val p = job.params
        val title = ActionRunner.str(p, "title", "question")?.take(200)
        val message = ActionRunner.str(p, "message", "text")?.take(1000)
        // With neither text there is nothing to show, so the job is reported failed and no card is
        // posted.
        if (title == null && message == null) {
            fail(context, job, "The question is empty")
            return
        }

        // Multiple choice: up to three buttons, Yes/No when none are usable.
        // Every other kind gets none — the reply field is the whole interface.
        val choices = if (job.type == "ask") {
            (p.optJSONArray("choices") ?: p.optJSONArray("options"))?.let { a ->
                (0 until a.length()).mapNotNull { a.optString(it).trim().take(30).takeIf(String::isNotBlank) }
                    .distinct().take(3)
            }?.ifEmpty { listOf("Yes", "No") }
                ?: listOf("Yes", "No")
        } else emptyList()

        // Choices arrive trimmed, cut to 30 characters, with blanks and duplicates dropped and
        // only the first three kept: [" Red ", "", "Red", "Blue", "Green", "Teal"] becomes Red,
        // Blue, Green. message!! cannot throw because the check above returned when both were
        // null; when the title is missing the message becomes the title and message turns null, so
        // the text isn't shown twice.
        val q = Question(
            id = job.id,
            kind = job.type,
            title = title ?: message!!,
            message = if (title != null) message else null,
            choices = choices,
            automation = job.automation,
            expires = job.expiresAt,
            placeholder = ActionRunner.str(p, "placeholder")?.take(60),
            min = if (job.type == "ask_number") ActionRunner.num(p, "min") else null,
            max = if (job.type == "ask_number") ActionRunner.num(p, "max") else null,
        )
        // Recorded as open before the card is posted, so a close arriving right away still sees it
        // as waiting.
        synchronized(open) { open.add(q.id) }
        synchronized(names) { job.automation?.let { names[q.id] = it } }
        show(context, q, error = null)

        // If nobody answers by the deadline, close it and report it expired.
        job.expiresAt?.let {
            // expiresAt is in seconds, so it is scaled to milliseconds before the current time is
            // subtracted: a deadline 60 s away waits 60000 ms, and one already passed is clamped
            // to 1000 ms rather than firing at once.
            main.postDelayed(
                { expire(context.applicationContext, q) },
                (it * 1000 - System.currentTimeMillis()).coerceAtLeast(1_000),
            )
        }
    }

    /**
     * Logs and reports a failed result for the job without posting anything, and leaves open,
     * names and finished untouched.
     */
    private fun fail(context: Context, job: ActionRunner.Job, message: String) {
        Automations.addLog(context, Automations.LogEntry(System.currentTimeMillis(), ActionRunner.title(job.type), job.automation, false, message))
        Automations.result(context, job.id, false, message, null, job.expiresAt)
    }

    /** Post, or repost, the question. A second pass carries the error from the last try. */
    fun show(context: Context, q: Question, error: String?) {
        ActionRunner.channels(context)
        // Reposting under the same tag and id replaces the existing card instead of adding a
        // second one.
        val tag = TAG + q.id

        // Tapping the body opens AskActivity on this question.
        val open = q.toIntent(Intent(context, AskActivity::class.java))
            .putExtra(EXTRA_ERROR, error)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The request code hashes the tag with "#window", so each question gets its own
        // PendingIntent, and FLAG_UPDATE_CURRENT lets a repost refresh the extras, including the
        // new error.
        val contentIntent = PendingIntent.getActivity(
            context, (tag + "#window").hashCode(), open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // Say who asked.
        val who = q.automation?.let { "Asked by your automation “$it”" } ?: "Asked by one of your automations"
        // On retry the error takes the message's place.
        val summary = error ?: q.message ?: who
        // Somewhere the whole thing shows: the question and, on retry, why the answer
        // didn't land.
        val detail = listOfNotNull(error, q.message).joinToString("\n")

        // With error "That isn't a number" and message "Pick a level", the collapsed line shows
        // the error and the expanded text shows both on two lines; with no error and no message,
        // both show who asked.
        val n = Notification.Builder(context, ActionRunner.CHANNEL_ASK)
            .setSmallIcon(R.drawable.ic_notify)
            .setColor(ActionRunner.BRAND)
            .setContentTitle(q.title)
            .setContentText(summary)
            .setStyle(Notification.BigTextStyle().bigText(detail.ifEmpty { who }))
            .setCategory(Notification.CATEGORY_REMINDER)
            // The retry repeats the card; one buzz for the question is enough.
            .setOnlyAlertOnce(error != null)
            .setAutoCancel(false) // tapping it doesn't take it away
            .setContentIntent(contentIntent)
            .setDeleteIntent(pending(context, tag, q, ACTION_DISMISS, "#dismiss"))
        // The sub text is set only when the automation's name is known.
        q.automation?.let { n.setSubText(it) }

        // Each button gets its own request code ("#0", "#1", ...) and carries its label and
        // position, which answer sends back as choice and index.
        for ((i, choice) in q.choices.withIndex()) {
            val action = Notification.Action.Builder(
                null, choice,
                pending(context, tag, q, ACTION_ANSWER, "#$i") {
                    putExtra(EXTRA_CHOICE, choice).putExtra(EXTRA_INDEX, i)
                },
            ).build()
            n.addAction(action)
        }

        // Anything but multiple choice is answered by typing into a reply field.
        if (q.kind != "ask") {
            // A placeholder from the job overrides the default hint for the reply field.
            val hint = q.placeholder ?: when (q.kind) {
                "ask_number" -> "A number"
                else -> "Your answer"
            }
            val input = RemoteInput.Builder(REPLY_KEY).setLabel(hint).build()
            // Built mutable so the system can write the typed text into the broadcast under
            // REPLY_KEY.
            val replyAction = Notification.Action.Builder(
                null, "Answer",
                pending(context, tag, q, ACTION_ANSWER, "#reply", mutable = true),
            ).addRemoteInput(input).build()
            n.addAction(replyAction)
        }

        // The system also removes the card at the deadline, with the same 1000 ms floor as the
        // expiry timer.
        q.expires?.let { n.setTimeoutAfter((it * 1000 - System.currentTimeMillis()).coerceAtLeast(1_000)) }
        context.getSystemService(NotificationManager::class.java).notify(tag, 1, n.build())
    }

    /**
     * Every broadcast carries the whole question in its extras, so AskReceiver needs no stored
     * state to act on it. The uniq suffix ("#dismiss", "#reply", "#0" ...) keeps the request codes
     * apart, so one action's PendingIntent does not overwrite another's.
     */
    private fun pending(
        context: Context, tag: String, q: Question, action: String, uniq: String,
        mutable: Boolean = false, extra: Intent.() -> Unit = {},
    ): PendingIntent {
        val i = q.toIntent(Intent(context, AskReceiver::class.java).setAction(action))
        // Applied after toIntent, so the caller's extras sit on top of the question's.
        i.extra()
        // RemoteInput needs the answer slot, so the reply action makes it mutable.
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or when {
            mutable && Build.VERSION.SDK_INT >= 31 -> PendingIntent.FLAG_MUTABLE
            !mutable -> PendingIntent.FLAG_IMMUTABLE
            else -> 0
        }
        return PendingIntent.getBroadcast(context, (tag + uniq).hashCode(), i, flags)
    }

    /** Whole numbers print without a decimal point. */
    private fun fmt(d: Double) = if (d == Math.rint(d)) d.toLong().toString() else d.toString()

    /**
     * Reads what a number keyboard types — "3.5", "1 234", the German "3,5".
     * Null means it wasn't a number, and the question is asked again with that said.
     */
    fun parseNumber(text: String): Number? {
        // Spaces are removed first, so "1 234" becomes 1234; with more than one comma, or a comma
        // plus a point, commas count as thousands separators: "1,234.5" gives 1234.5.
        val t = text.trim().replace(" ", "")
        // "3,5" is decimal only when it's the only comma and there's no point.
        val normalised = when {
            t.count { it == ',' } == 1 && '.' !in t -> t.replace(',', '.')
            else -> t.replace(",", "")
        }
        // "NaN" and "Infinity" parse as doubles but are refused here, so they count as not a
        // number.
        val d = normalised.toDoubleOrNull()?.takeIf { it.isFinite() } ?: return null
        // Whole values below 1e15 become Long, so "3.0" is sent as 3; other values stay Double, as
        // in 3.5.
        return if (d == Math.rint(d) && kotlin.math.abs(d) < 1e15) d.toLong() else d
    }

    /** Build the answer the server expects for this question kind. */
    fun answer(context: Context, q: Question, choice: String?, index: Int?, typed: String?): String? {
        // Returns an error message when the input is refused, which the receiver shows on a
        // reposted card; returns null when the answer was accepted or the question had already
        // been closed. Checking comes before finish, so a refused answer leaves the question open.
        val r = JSONObject()
        val shown = when (q.kind) {
            "ask_number" -> {
                val n = typed?.let(::parseNumber) ?: return "That isn't a number"
                // Both bounds are inclusive; with min 1.0, typing "0" gives "The smallest answer
                // is 1", since fmt drops the ".0".
                if (q.min != null && n.toDouble() < q.min) return "The smallest answer is ${fmt(q.min)}"
                if (q.max != null && n.toDouble() > q.max) return "The largest answer is ${fmt(q.max)}"
                // Sent as a number, not as the string it was parsed from.
                r.put("number", n)
                n.toString()
            }
            "ask_text" -> {
                // Surrounding space is trimmed and the text cut to 2000 characters, so an answer
                // of only spaces is refused.
                val v = typed?.trim()?.take(2000)
                if (v.isNullOrEmpty()) return "Type an answer first"
                r.put("text", v)
                v
            }
            else -> {
                // Covers "ask" and any other kind that is not number or text.
                choice ?: return "Pick an answer"
                // A choice missing from the list gives indexOf -1, which the clamp turns into 0.
                r.put("choice", choice)
                // Without an index, fall back to the choice's position.
                r.put("index", index ?: q.choices.indexOf(choice).coerceAtLeast(0))
                choice
            }
        }

        // If dismissal, expiry or close got there first, the answer is dropped quietly and null is
        // returned, so no card is reposted.
        if (!finish(context, q.id)) return null
        Automations.addLog(
            context,
            Automations.LogEntry(System.currentTimeMillis(), ActionRunner.title(q.kind), q.automation, true, "You answered “${shown.take(60)}”"),
        )
        // The result carries the JSON built above, e.g. {"number":3}, {"text":"..."} or
        // {"choice":"Yes","index":0}.
        Automations.result(context, q.id, true, null, r, q.expires)
        return null
    }

    /** Dismissed without answering — tell the server. */
    fun dismissed(context: Context, q: Question) {
        // Reports a failure only when this is the first path to close the question.
        if (!finish(context, q.id)) return
        Automations.addLog(context, Automations.LogEntry(System.currentTimeMillis(), ActionRunner.title(q.kind), q.automation, false, "dismissed"))
        Automations.result(context, q.id, false, "dismissed", null, q.expires)
    }

    /**
     * Reached from the timer posted in ask; a question already answered or dismissed just returns.
     */
    private fun expire(context: Context, q: Question) {
        if (!finish(context, q.id)) return
        Automations.addLog(context, Automations.LogEntry(System.currentTimeMillis(), ActionRunner.title(q.kind), q.automation, false, "expired"))
        // Unlike the other paths, passes the deadline plus 300 instead of the deadline itself.
        Automations.result(context, q.id, false, "expired", null, q.expires?.plus(300))
    }

    /** Which questions are still on screen — read from the system's active notifications. */
    fun showing(context: Context): Set<String> = runCatching {
        // Only tags starting with the prefix count, and the prefix is stripped to leave the id; if
        // reading the active notifications throws, the set is empty.
        context.getSystemService(NotificationManager::class.java).activeNotifications
            .mapNotNull { it.tag?.removePrefix(TAG)?.takeIf { _ -> it.tag?.startsWith(TAG) == true } }
            .toSet()
    }.getOrDefault(emptySet())

    /**
     * Take a question off screen without answering it. True if it was still posted
     * or still waiting for an answer.
     */
    fun close(context: Context, id: String): Boolean {
        val nm = context.getSystemService(NotificationManager::class.java)
        // Both checks must run before finish, which cancels the card and takes the id out of open.
        val posted = runCatching { nm.activeNotifications.any { it.tag == TAG + id } }.getOrDefault(false)
        val wasOpen = synchronized(open) { id in open }
        // Nothing is sent to Automations from here, but the id is still marked finished, so a
        // later answer, dismissal or expiry reports nothing.
        finish(context, id)
        return posted || wasOpen
    }

    /**
     * Mark a question closed, and say whether this is the first time it has been.
     *
     * Several paths reach here — you, the clock, a close — so "already closed" is
     * remembered: whichever path runs second sees that it arrived too late.
     */
    private fun finish(context: Context, id: String): Boolean {
        // Cancelling, updating closed and removing from open run on every call and can safely
        // repeat; only the add to finished decides who was first.
        context.getSystemService(NotificationManager::class.java).cancel(TAG + id, 1)
        // `closed` is snapshot state, so it's changed on the main thread.
        main.post { if (id !in closed) closed.add(id) }
        synchronized(open) { open.remove(id) }
        // Set.add is true only for an id not yet in the set, so exactly one caller per question
        // goes on to report.
        return synchronized(finished) { finished.add(id) }
    }

    /** Which automation asked this question, if known. */
    fun automationOf(id: String): String? = synchronized(names) { names[id] }

    /**
     * The question, everything the card needs and nothing it doesn't.
     *
     * It travels in intent extras to the receiver and to AskActivity.
     */
    class Question(
        val id: String,
        val kind: String,
        val title: String,
        val message: String?,
        val choices: List<String>,
        val automation: String?,
        val expires: Long?,
        val placeholder: String?,
        val min: Double? = null,
        val max: Double? = null,
    ) {
        /**
         * A missing deadline is written as 0, which from reads back as null.
         */
        fun toIntent(intent: Intent): Intent {
            intent.putExtra(EXTRA_JOB, id)
                .putExtra(EXTRA_KIND, kind)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_MESSAGE, message)
                .putExtra(EXTRA_CHOICES, choices.toTypedArray())
                .putExtra(EXTRA_AUTOMATION, automation)
                .putExtra(EXTRA_EXPIRES, expires ?: 0L)
                .putExtra(EXTRA_PLACEHOLDER, placeholder)
            // Only attach the bounds when they exist — a missing min/max means
            // "no constraint", not the 0 a missing Double extra reads back as.
            min?.let { intent.putExtra(EXTRA_MIN, it) }
            max?.let { intent.putExtra(EXTRA_MAX, it) }
            return intent
        }

        companion object {
            /**
             * Without a job id the intent is not a question, and the receiver ignores it.
             */
            fun from(intent: Intent): Question? {
                val id = intent.getStringExtra(EXTRA_JOB) ?: return null
                // A missing kind reads as "ask" and a missing title as "Question".
                return Question(
                    id,
                    intent.getStringExtra(EXTRA_KIND) ?: "ask",
                    intent.getStringExtra(EXTRA_TITLE) ?: "Question",
                    intent.getStringExtra(EXTRA_MESSAGE),
                    intent.getStringArrayExtra(EXTRA_CHOICES)?.toList().orEmpty(),
                    intent.getStringExtra(EXTRA_AUTOMATION),
                    intent.getLongExtra(EXTRA_EXPIRES, 0L).takeIf { it > 0 },
                    intent.getStringExtra(EXTRA_PLACEHOLDER),
                    min = if (intent.hasExtra(EXTRA_MIN)) intent.getDoubleExtra(EXTRA_MIN, 0.0) else null,
                    max = if (intent.hasExtra(EXTRA_MAX)) intent.getDoubleExtra(EXTRA_MAX, 0.0) else null,
                )
            }
        }
    }

    class AskReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The application context is used, because show and answer still use it after
            // onReceive has returned.
            val ctx = context.applicationContext
            val q = Question.from(intent) ?: return

            when (intent.action) {
                ACTION_ANSWER -> {
                    // A reply from the shade carries text; a button carries a label.
                    val results = RemoteInput.getResultsFromIntent(intent)
                    // Only the reply action carries RemoteInput results; button taps leave typed
                    // null.
                    val typed = results?.getCharSequence(REPLY_KEY)?.toString()
                    val choice = intent.getStringExtra(EXTRA_CHOICE)
                    // Without this check a missing index would read as 0; left null, answer looks
                    // up the choice's position itself.
                    val index = if (intent.hasExtra(EXTRA_INDEX)) intent.getIntExtra(EXTRA_INDEX, 0) else null

                    // A refused answer leaves the question open, so the repost can be answered
                    // again.
                    val err = answer(ctx, q, choice, index, typed)
                    // Something wrong with the answer (not a number, not in range): say so and
                    // ask again, with the same card.
                    if (err != null) show(ctx, q, err)
                }
                // Sent by the card's delete intent when the card is swiped away.
                ACTION_DISMISS -> dismissed(ctx, q)
            }
        }
    }
}
