package space.bradevex.companion

import android.Manifest
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import space.bradevex.companion.automation.Automations
import space.bradevex.companion.automation.AutomationsActivity
import space.bradevex.companion.home.HomeWidgets

/** The launcher screen: sign-in, then the status card, the send card and the app's settings. */
class MainActivity : ComponentActivity() {

    lateinit var prefs: Prefs

    private val signedIn = mutableStateOf(false)
    private val syncing = mutableStateOf(false)
    private val syncButton = SyncButtonLabel(syncing)
    /** The device picked on the send card; a send shortcut or widget names it through EXTRA_DEVICE. */
    private val picked = mutableStateOf<String?>(null)
    /** Bumped after every settings change, so the switches read Prefs again. */
    private val tick = mutableIntStateOf(0)

    private val askNotifications = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}
    private val askCalendar = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!granted) prefs.sendCalendar = false
        tick.intValue++
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Prefs(this)
        signedIn.value = prefs.signedIn
        syncing.value = prefs.enabled
        picked.value = intent.getStringExtra(ShareTargets.EXTRA_DEVICE)
        HomeWidgets.appStarted(this)
        updateService()
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        setContent {
            MaterialTheme(colorScheme = appDark) {
                Surface(Modifier.fillMaxSize()) { if (signedIn.value) Home() else SignIn() }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        intent.getStringExtra(ShareTargets.EXTRA_DEVICE)?.let { picked.value = it }
    }

    override fun onResume() {
        super.onResume()
        Updater.foreground = true
    }

    override fun onPause() {
        Updater.foreground = false
        super.onPause()
    }

    /** Starts or stops the telemetry service, as [TelemetryService.needed] says. */
    private fun updateService() {
        val intent = Intent(this, TelemetryService::class.java)
        if (TelemetryService.needed(prefs)) runCatching { ContextCompat.startForegroundService(this, intent) }
        else stopService(intent)
    }

    /** Null once signed in; otherwise what went wrong. */
    private suspend fun signIn(url: String, token: String): String? {
        if (url.isEmpty() || token.isEmpty()) return "Enter the station URL and the device token."
        // A malformed URL throws before Api.health's own catch; it reads as unreachable too.
        if (!withContext(Dispatchers.IO) { runCatching { Api.health(url) }.getOrDefault(false) }) {
            return "Can't reach the station at $url."
        }
        val access = withContext(Dispatchers.IO) { Api.refresh(url, token) } ?: return "The station refused this token."
        prefs.apiUrl = url
        prefs.refreshToken = token
        prefs.accessToken = access
        HomeWidgets.signedIn(this)
        signedIn.value = true
        updateService()
        return null
    }

    private fun signOut() {
        prefs.clearTokens()
        ShareTargets.clear(this)
        HomeWidgets.signedOut(this)
        Automations.signedOut(this)
        updateService()
        signedIn.value = false
    }

    @Composable
    private fun SignIn() {
        var url by remember { mutableStateOf(prefs.apiUrl) }
        var token by remember { mutableStateOf("") }
        var error by remember { mutableStateOf<String?>(null) }
        var busy by remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Sign in to your station", style = MaterialTheme.typography.titleLarge)
            OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = { Text("Station URL") }, singleLine = true)
            OutlinedTextField(token, { token = it }, Modifier.fillMaxWidth(), label = { Text("Device token") }, singleLine = true)
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Button(enabled = !busy, onClick = {
                busy = true
                scope.launch {
                    error = signIn(url.trim().trimEnd('/'), token.trim())
                    busy = false
                }
            }) { Text("Sign in") }
        }
    }

    @Composable
    private fun Home() {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            ElevatedCard(Modifier.fillMaxWidth()) {
                StatusCardHeader(syncing.value)
                Row(Modifier.padding(horizontal = 18.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = {
                        prefs.enabled = !syncing.value
                        syncing.value = prefs.enabled
                        updateService()
                    }) { with(syncButton) { Content() } }
                    // Shown only once an update is known.
                    val phase = Updater.phase
                    if (phase != Updater.Phase.None) {
                        OutlinedButton(enabled = phase != Updater.Phase.Downloading, onClick = { Updater.install(this@MainActivity) }) {
                            UpdateButtonLabel(phase)
                        }
                    }
                }
                Text(
                    "Messages: " + Inbox.status.name.lowercase(),
                    Modifier.padding(18.dp),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            SendCard()
            Settings()
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = {
                    startActivity(Intent(this@MainActivity, AutomationsActivity::class.java))
                }) { Text("Automations") }
                TextButton(onClick = { signOut() }) { Text("Sign out") }
            }
        }
    }

    @Composable
    private fun SendCard() {
        var devices by remember { mutableStateOf<List<SendApi.Device>?>(null) }
        var loadError by remember { mutableStateOf<String?>(null) }
        var phase by remember { mutableStateOf<SendPhase>(SendPhase.Idle) }
        // The device last rung, so Stop goes to it and reads "Stop" only while it is picked.
        var rung by remember { mutableStateOf<String?>(null) }
        LaunchedEffect(Unit) {
            when (val r = withContext(Dispatchers.IO) { SendCardDevices(this@MainActivity).load() }) {
                is SendApi.Result.Ok -> {
                    devices = Sender.targets(this@MainActivity, r.value)
                    withContext(Dispatchers.IO) { SendCardSyncTargets(this@MainActivity, r).sync() }
                }
                is SendApi.Result.Err -> loadError = r.failure.message
            }
        }
        ElevatedCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Send", style = MaterialTheme.typography.titleMedium)
                val list = devices
                when {
                    loadError != null -> Text(loadError!!, color = MaterialTheme.colorScheme.error)
                    list == null -> LinearProgressIndicator(Modifier.fillMaxWidth())
                    list.isEmpty() -> Text("No other devices yet.")
                    else -> list.forEach { d -> DeviceRow(d, selected = d.id == picked.value) { picked.value = d.id } }
                }
                val target = list?.firstOrNull { it.id == picked.value }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(enabled = target != null && phase !is SendPhase.Sending, onClick = {
                        val clip = getSystemService(ClipboardManager::class.java).primaryClip
                        val text = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this@MainActivity)
                        Sender.send(this@MainActivity, Payload.Clipboard(text?.toString().orEmpty()), target!!) { phase = it }
                    }) { Text("Send clipboard") }
                    OutlinedButton(enabled = target != null, onClick = {
                        val stop = rung == target!!.id
                        Sender.ring(this@MainActivity, target, stop) { phase = it }
                        rung = if (stop) null else target.id
                    }) { RingButtonLabel(rung != null && rung == target?.id) }
                }
                SendStatus(phase)
            }
        }
    }

    @Composable
    private fun Settings() {
        tick.intValue
        val shareCalendar = remember { mutableStateOf(prefs.sendCalendar) }
        var accounts by remember { mutableStateOf(emptyList<CalendarAccount>()) }
        LaunchedEffect(tick.intValue) {
            syncShareCalendarFromPrefs(shareCalendar)
            if (shareCalendar.value) accounts = withContext(Dispatchers.IO) { loadCalendarAccounts() }
        }
        ElevatedCard(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(18.dp)) {
                Setting("Send temperature", prefs.sendTemperature) { prefs.sendTemperature = it }
                Setting("Send battery saver", prefs.sendBatterySaver) { prefs.sendBatterySaver = it }
                Setting("Share calendar", shareCalendar.value) {
                    prefs.sendCalendar = it
                    if (it) askCalendar.launch(Manifest.permission.READ_CALENDAR)
                }
                if (shareCalendar.value) accounts.forEach { a ->
                    Setting("${a.name} (${a.calendars})", a.name !in prefs.calendarExcluded) { on ->
                        prefs.calendarExcluded = if (on) prefs.calendarExcluded - a.name else prefs.calendarExcluded + a.name
                    }
                }
                Setting("Receive notifications", prefs.receiveNotifications) {
                    prefs.receiveNotifications = it
                    updateService()
                }
                Setting("Open links", prefs.openLinks) { prefs.openLinks = it }
            }
        }
    }

    @Composable
    private fun Setting(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f))
            Switch(checked, { onChange(it); tick.intValue++ })
        }
    }
}
