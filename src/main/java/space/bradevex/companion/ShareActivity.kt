/*
 * Receives share intents and sends the shared links, text or files to one of the user's other
 * devices, closing itself soon after a send succeeds. onCreate turns the intent into a Payload
 * once through read and looks for a device named by a pinned share shortcut. The Compose sheet
 * keeps the send phase, the picked device and a retry counter. With a device picked, the send
 * starts at once; otherwise Devices loads the device list and sends to the row that is tapped.
 * Sender.send reports progress through a callback that writes the phase, and the phase drives the
 * status, the retry buttons, the close button and the auto-close.
 */
package space.bradevex.companion

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Share-sheet target: sends shared links, text or files to another device, then closes.
 */
class ShareActivity : ComponentActivity() {

    /**
     * Set once in onCreate before setContent, so composition always sees the parsed intent; null
     * means nothing sendable was shared.
     */
    private var payload: Payload? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prefs = Prefs(this)
        payload = read(intent)
        // A pinned share shortcut names its device; send there without asking.
        val preselected = ShareTargets.deviceFor(
            this,
            intent?.getStringExtra("android.intent.extra.shortcut.ID"),
        )

        setContent {
            MaterialTheme(colorScheme = appDark) {
                // phase, picked and retry live only in this composition; the callbacks passed to
                // Sender.send write phase, and every branch below reads it.
                var phase by remember { mutableStateOf<SendPhase>(SendPhase.Idle) }
                // Starts as the shortcut's device, or null, which shows the device list instead.
                var picked by remember { mutableStateOf(preselected) }
                // Only used as a key: incrementing it restarts the LaunchedEffect that sends to
                // the picked device.
                var retry by remember { mutableIntStateOf(0) }
                val busy = phase is SendPhase.Sending

                // Dismissing the sheet is ignored while a send is in flight, so the activity is
                // not finished mid-transfer.
                Sheet(onDismiss = { if (!busy) finish() }) {
                    val target = picked
                    Text(
                        text = target?.let { "Send to ${it.name}" } ?: "Send to…",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )

                    val payload = this@ShareActivity.payload
                    // Order matters: the sign-in check wins over payload parsing, so a signed-out
                    // user sees the sign-in note even for a valid share.
                    when {
                        !prefs.signedIn -> Note("Open the Bradevex app and sign in first, then share again.")
                        payload == null -> Note(
                            "Bradevex can send links, text and files. This doesn't look like any of them.",
                        )
                        else -> {
                            Text(
                                text = Sender.summary(payload),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )

                            if (target != null) {
                                // Keyed on target and retry, so the send runs once per picked
                                // device and again each time "Try again" bumps retry.
                                LaunchedEffect(target, retry) {
                                    Sender.send(this@ShareActivity, payload, target) { phase = it }
                                }
                            } else {
                                // Sending from a row tap runs outside this effect; the list stays
                                // on screen, so after a failure the user can tap a row again.
                                Devices(
                                    busy = busy,
                                    phase = phase,
                                    onPick = { device ->
                                        Sender.send(this@ShareActivity, payload, device) { phase = it }
                                    },
                                )
                            }
                        }
                    }

                    SendStatus(phase)

                    // The retry row only appears for a device picked up front, since the list path
                    // already lets the user pick again.
                    if (target != null && payload != null && phase is SendPhase.Failed) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(onClick = { retry++ }) { Text("Try again") }
                            // Clearing picked swaps the auto-send for the device list, and
                            // resetting phase hides the failure status.
                            OutlinedButton(onClick = {
                                picked = null
                                phase = SendPhase.Idle
                            }) { Text("Send to a different device") }
                        }
                    }

                    // Close on its own a moment after success.
                    LaunchedEffect(phase) {
                        // LaunchedEffect restarts whenever phase changes, so a later phase cancels
                        // the pending close before the 1.2 s delay ends.
                        if (phase is SendPhase.Done) {
                            delay(1_200)
                            finish()
                        }
                    }

                    // Hidden while sending, the same rule as the dismiss guard above.
                    if (!busy) {
                        TextButton(onClick = { finish() }, modifier = Modifier.align(Alignment.End)) {
                            Text(if (phase is SendPhase.Done) "Close" else "Cancel")
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun Note(text: String) {
        Text(
            text,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * Fetches the user's devices and lists them; a tap hands the device to onPick, and busy and
     * phase disable the rows while a send runs or after it finishes.
     */
    @Composable
    private fun Devices(busy: Boolean, phase: SendPhase, onPick: (SendApi.Device) -> Unit) {
        var devices by remember { mutableStateOf<List<SendApi.Device>?>(null) }
        var loadError by remember { mutableStateOf<String?>(null) }
        // Separate from the sheet's retry counter; bumping this one only reloads the device list.
        var retry by remember { mutableIntStateOf(0) }

        LaunchedEffect(retry) {
            // Clears the last error so the progress bar shows again while the reload runs; devices
            // is left as it was.
            loadError = null
            when (val result = withContext(Dispatchers.IO) { SendApi.devices(this@ShareActivity) }) {
                is SendApi.Result.Ok -> {
                    // lastFirst = true is passed so Sender.targets can order the list; the raw
                    // list is still what goes to the shortcut sync.
                    devices = Sender.targets(this@ShareActivity, result.value, lastFirst = true)
                    // Refresh the pinned share shortcuts from the same device list.
                    withContext(Dispatchers.IO) {
                        ShareTargets.sync(this@ShareActivity, result.value)
                    }
                }
                is SendApi.Result.Err -> loadError = result.failure.message
            }
        }

        val list = devices
        // An error takes precedence over everything else, then null means still loading, then an
        // empty list gets its own note.
        when {
            loadError != null -> Column {
                Note(loadError!!)
                TextButton(onClick = { retry++ }) { Text("Retry") }
            }

            list == null -> LinearProgressIndicator(modifier = Modifier.fillMaxWidth())

            list.isEmpty() -> Note(
                "No other devices yet. Sign in to Bradevex on your computer to send there.",
            )

            else -> Column(
                modifier = Modifier
                    .heightIn(max = 380.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // Rows sit in a scroll column capped at 380 dp, so a long list does not grow the
                // sheet past that height.
                list.forEach { device ->
                    DeviceRow(
                        device = device,
                        enabled = !busy && phase !is SendPhase.Done,
                        onClick = { onPick(device) },
                    )
                }
            }
        }
    }

    /**
     * Files win over text: an intent carrying both a stream and EXTRA_TEXT becomes a file payload,
     * and the text is dropped.
     */
    private fun read(intent: Intent?): Payload? {
        intent ?: return null

        // Only ACTION_SEND and ACTION_SEND_MULTIPLE are read for streams; any other action falls
        // through to the text check.
        val streams = when (intent.action) {
            Intent.ACTION_SEND -> listOfNotNull(stream(intent))
            Intent.ACTION_SEND_MULTIPLE -> streams(intent)
            else -> emptyList()
        }
        if (streams.isNotEmpty()) {
            // Only the first 20 streams are kept; for example, 25 shared files become a 20-file
            // payload without any notice.
            return Payload.Files(streams.take(20).map { Sender.describe(this, it) })
        }

        // Blank or whitespace-only text counts as absent, so such a share ends up with a null
        // payload.
        val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString()?.takeIf { it.isNotBlank() }
        if (text != null) {
            // The subject, which may be null, goes to Sender.fromSharedText with the text.
            return Sender.fromSharedText(text, intent.getStringExtra(Intent.EXTRA_SUBJECT))
        }

        return null
    }

    /**
     * API 33 added the typed getParcelableExtra overload; older releases need the deprecated
     * untyped one.
     */
    private fun stream(intent: Intent): Uri? =
        if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(Intent.EXTRA_STREAM)
        }

    /**
     * A missing extra becomes an empty list, and null entries are dropped, so callers only get
     * real URIs.
     */
    private fun streams(intent: Intent): List<Uri> =
        if (Build.VERSION.SDK_INT >= 33) {
            intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)
        }.orEmpty()
            .filterNotNull()
}
