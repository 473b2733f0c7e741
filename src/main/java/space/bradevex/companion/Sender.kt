package space.bradevex.companion

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.concurrent.thread

/**
 * Turns shared content into payloads and sends them, or a ring request, to a device
 * on a background thread.
 */
object Sender {
    private val urlOnly = Regex("^https?://\\S+$", RegexOption.IGNORE_CASE)
    private val oneUrl = Regex("https?://\\S+", RegexOption.IGNORE_CASE)

    fun describe(
        context: Context,
        uri: Uri,
    ): LocalFile {
        var name: String? = null
        // -1 marks an unknown size: the provider may leave SIZE null or the query may fail.
        var size = -1L
        // A failed query leaves name null, and the name then falls back to the URI's last path
        // segment.
        runCatching {
            context.contentResolver.query(
                uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null,
            )?.use { cursor ->
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0)
                    if (!cursor.isNull(1)) size = cursor.getLong(1)
                }
            }
        }
        val clean = SavedFiles.cleanName(name ?: uri.lastPathSegment)
        val mime = runCatching { context.contentResolver.getType(uri) }.getOrNull()
        val resolved = SavedFiles.mimeOf(clean, mime)
        // a name without an extension gets the one its type implies
        val fileName =
            if (
                "." !in clean &&
                MimeTypeMap.getSingleton().getExtensionFromMimeType(resolved) != null
            ) {
                "$clean.${MimeTypeMap
                    .getSingleton()
                    .getExtensionFromMimeType(resolved)}"
            } else {
                clean
            }
        return LocalFile(uri, fileName, resolved, size)
    }

    /** Devices to offer as targets, this one excluded: the last target first if asked, web sessions last. */
    fun targets(
        context: Context,
        all: List<SendApi.Device>,
        lastFirst: Boolean = false,
    ): List<SendApi.Device> {
        val last = if (lastFirst) Prefs(context).lastTarget else ""
        // True sorts first under descending order, so the last target leads. Web devices sort
        // after the rest, and the stable sort keeps the given order otherwise.
        return all
            .filter { !it.self }
            .sortedWith(compareByDescending<SendApi.Device> { it.id == last }.thenBy { it.kind == "web" })
    }

    /**
     * Text previews are capped at 140 characters.
     */
    fun summary(p: Payload): String =
        when (p) {
            is Payload.Link -> p.title?.let { "$it\n${p.url}" } ?: p.url
            is Payload.Text -> p.text.take(140)
            is Payload.Clipboard -> p.text.take(140)
            is Payload.Files ->
                if (p.files.size == 1) {
                    p.files[0].name
                } else {
                    "${p.files.size} files · ${Transfers.human(p.files.sumOf { it.size.coerceAtLeast(0L) })}"
                }
        }

    /** Run the send off the caller's thread; report phases through [onPhase]. */
    fun send(
        context: Context,
        p: Payload,
        to: SendApi.Device,
        onPhase: (SendPhase) -> Unit,
    ) {
        // The application context keeps the worker thread from holding on to the caller's context.
        val app = context.applicationContext
        // The target is remembered before sending, so it stays the last target even if the send
        // fails.
        Prefs(
            app,
        ).lastTarget = to.id
        ShareTargets.used(app, to)
        val ids = listOf(to.id)
        val toName = if (to.kind == "web") "your browser" else to.name
        // onPhase runs on this background thread, never on the caller's thread.
        thread(name = "bradevex-send", isDaemon = true) {
            val result: SendApi.Result<*> =
                when (p) {
                    is Payload.Link -> {
                        onPhase(SendPhase.Sending("Sending to $toName…", null))
                        SendApi.send(app, "link", ids) {
                            put("url", p.url)
                            p.title?.let { put("title", it.take(300)) }
                        }
                    }
                    is Payload.Text -> {
                        onPhase(SendPhase.Sending("Sending to $toName…", null))
                        SendApi.send(app, "text", ids) {
                            put("text", p.text)
                            p.title?.let { put("title", it) }
                        }
                    }
                    is Payload.Clipboard -> {
                        onPhase(SendPhase.Sending("Sending to $toName…", null))
                        SendApi.send(app, "clipboard", ids) { put("text", p.text) }
                    }
                    is Payload.Files -> {
                        // Sizes below zero count as nothing, and the floor of 1 keeps the progress
                        // division defined when every size is unknown or zero.
                        val total = p.files.sumOf { it.size.coerceAtLeast(0L) }.coerceAtLeast(1L)
                        var done = 0L
                        // Starts as Ok, so an empty file list reports success without sending
                        // anything.
                        var last: SendApi.Result<*> = SendApi.Result.Ok(Unit)
                        for ((i, f) in p.files.withIndex()) {
                            val label =
                                if (p.files.size == 1) {
                                    "Sending ${f.name} to $toName"
                                } else {
                                    "Sending ${i + 1} of ${p.files.size} to $toName"
                                }
                            // A file of unknown size reports null progress. Otherwise progress is
                            // a fraction of all bytes: with files of 100 and 300 bytes, the second
                            // starts at 0.25.
                            onPhase(SendPhase.Sending(label, if (f.size > 0) done.toFloat() / total else null))
                            last =
                                SendApi.sendFile(app, f.uri, f.name, f.mime, f.size, ids) { sent ->
                                    onPhase(SendPhase.Sending(label, if (f.size > 0) (done + sent).toFloat() / total else null))
                                }
                            // The first failure stops the loop. Later files are not sent, and that
                            // error becomes the result.
                            if (last is SendApi.Result.Err) break
                            done += f.size.coerceAtLeast(0L)
                        }
                        last
                    }
                }
            val detail =
                when (result) {
                    is SendApi.Result.Ok -> "Sent to $toName"
                    is SendApi.Result.Err -> result.failure.message
                }
            onPhase(
                if (result is SendApi.Result.Ok) {
                    SendPhase.Done(detail)
                } else {
                    SendPhase.Failed(detail)
                },
            )
        }
    }

    /** Ask a device to ring, or to stop ringing, off the caller's thread. */
    fun ring(
        context: Context,
        to: SendApi.Device,
        stop: Boolean,
        onPhase: (SendPhase) -> Unit,
    ) {
        val app = context.applicationContext
        thread(name = "bradevex-ring", isDaemon = true) {
            onPhase(if (stop) SendPhase.Sending("Stopping…", null) else SendPhase.Sending("Ringing ${to.name}…", null))
            val result = SendApi.send(app, if (stop) "ring_stop" else "ring", listOf(to.id))
            val detail =
                when (result) {
                    is SendApi.Result.Ok -> if (stop) "Stopped ringing ${to.name}" else "Ringing ${to.name}"
                    is SendApi.Result.Err -> result.failure.message
                }
            onPhase(if (result is SendApi.Result.Ok) SendPhase.Done(detail) else SendPhase.Failed(detail))
        }
    }

    fun fromSharedText(
        text: String,
        subject: String?,
    ): Payload {
        val trimmed = text.trim()
        val isUrlOnly = urlOnly.matches(trimmed)
        return if (isUrlOnly) {
            Payload.Link(trimmed, subject?.trim()?.takeIf { it.isNotEmpty() })
        } else {
            // "headline https://url" is a link with a title
            val found = oneUrl.findAll(trimmed).toList()
            // Zero URLs or two or more give no single link, so the text is sent as Text.
            val single = if (found.size == 1) found[0].value else null
            val rest =
                if (single != null) {
                    trimmed.replace(single, "").trim().trimEnd(':', '-', '·').trim()
                } else {
                    ""
                }
            // A non-empty subject wins over the surrounding words as the title. More than 300
            // characters of other text keeps the whole share as plain text.
            if (single != null && rest.length <= 300) {
                Payload.Link(single, (subject?.trim()?.takeIf { it.isNotEmpty() } ?: rest).ifEmpty { null })
            } else {
                Payload.Text(trimmed, subject?.trim()?.takeIf { it.isNotEmpty() }?.take(300))
            }
        }
    }
}

/*
 * Draws the device-picker rows and the sending status line. DeviceRow turns a device's kind,
 * online and canReceive fields into an icon, a presence dot, a title and a status line, and passes
 * taps back through onClick. SendStatus draws one SendPhase at a time, from nothing while idle to
 * a progress bar, a success line or an error.
 */
/** Device picker row, selectable. */
@Composable
internal fun DeviceRow(
    device: SendApi.Device,
    selected: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // Any kind other than "phone" or "web", including an unknown string, falls back to the
    // computer icon.
    val icon = when (device.kind) {
        "phone" -> Icons.Filled.PhoneAndroid
        "web" -> Icons.Filled.Language
        else -> Icons.Filled.Computer
    }
    // Branch order decides the text. Web is tested first, so a browser never shows the update hint
    // even when canReceive is false. canReceive is tested before online, so an offline device that
    // can't receive shows the update hint, not "Offline".
    val status = when {
        device.kind == "web" && device.online -> "Open now · also kept under Devices → Send"
        device.kind == "web" -> "Kept under Devices → Send at send.example"
        !device.canReceive -> "Update the Bradevex app there to receive"
        device.online -> "Online"
        else -> "Offline · gets it when it's back"
    }
    // Selection only changes the background colour; an unselected row is transparent.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent
    ) {
        // clickable comes before padding, so the padded area also takes taps. With enabled false
        // the row is still drawn but ignores taps.
        Row(
            modifier = Modifier
                .clickable(enabled = enabled, onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Box(contentAlignment = Alignment.TopStart) {
                Icon(icon, null, modifier = Modifier.size(28.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                // The outer 10dp surface-coloured circle with 2dp padding leaves a 6dp inner dot
                // with a ring around it. The ring keeps the dot apart from the icon it overlaps.
                // The dot is mint when online and grey otherwise.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(10.dp)
                        .background(MaterialTheme.colorScheme.surface, CircleShape)
                        .padding(2.dp)
                        .background(
                            if (device.online) mint else Color(0xFF6F6880),
                            CircleShape
                        )
                )
            }
            Column(Modifier.weight(1f)) {
                // Browser entries get a fixed title instead of device.name. The title is kept to
                // one ellipsized line so long names can't push the row taller.
                Text(
                    text = if (device.kind == "web") "Browser" else device.name,
                    style = MaterialTheme.typography.bodyLarge,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1
                )
                // Error colour is used only for non-web devices that can't receive, which is the
                // same case that shows the update hint.
                Text(
                    text = status,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (!device.canReceive && device.kind != "web")
                        MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

@Composable
internal fun SendStatus(phase: SendPhase) {
    // Idle draws nothing, so the status area takes no space until a send starts.
    when (phase) {
        SendPhase.Idle -> {}
        is SendPhase.Sending -> Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(
                phase.label,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Copying progress into a local val lets the null check hold inside the lambda. A null
            // value gives an indeterminate bar. Otherwise Material3 reads the value as a fraction
            // from 0 to 1, so 0.5 fills half the bar.
            val p = phase.progress
            if (p == null) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            else LinearProgressIndicator(progress = { p }, modifier = Modifier.fillMaxWidth())
        }
        is SendPhase.Done -> Text(
            "✓ ${phase.label}",
            style = MaterialTheme.typography.bodyMedium,
            color = mint
        )
        is SendPhase.Failed -> Text(
            phase.message,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.error
        )
    }
}
