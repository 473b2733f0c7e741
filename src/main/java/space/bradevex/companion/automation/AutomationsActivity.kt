/*
 * Shows and edits the automation settings for this phone: a master switch, which triggers are in
 * use, per-feature and per-value switches, saved places, and a log of recent runs. Each toggle
 * first updates its local Compose state, then writes the setting through Prefs, Values or Places,
 * and then calls changed(). changed() bumps a shared counter that every card reads, and tells
 * Automations to re-read the settings. Permission requests go through an explain dialog and then
 * grant(), which picks either a runtime permission prompt or a system Settings screen, depending
 * on the Need and the SDK level. Both permission results and onResume also call changed(), so
 * every card re-reads permission state after the user leaves and returns.
 */
package space.bradevex.companion.automation

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.format.DateUtils
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoMode
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import space.bradevex.companion.Prefs
import space.bradevex.companion.TelemetryService
import space.bradevex.companion.appDark
import space.bradevex.companion.brand
import space.bradevex.companion.mint

/**
 * The automations screen: turn automations on or off (nearly everything else is hidden until
 * they're on), see which triggers are in use, switch single triggers, actions and values,
 * explain and grant the permissions they need, manage places, and see the recent log.
 */
class AutomationsActivity : ComponentActivity() {

    /**
     * Assigned in onCreate before setContent, because the composables read it as soon as the first
     * composition runs; any access before onCreate throws.
     */
    lateinit var prefs: Prefs

    /** Bumped whenever settings or permissions may have changed, so the screen reads them again. */
    private val tick = mutableIntStateOf(0)

    /** The permission being explained in the dialog, or null. */
    internal val explain = mutableStateOf<Need?>(null)

    /**
     * Registered as a field initializer because launchers must be registered before the activity
     * starts. The result map is ignored: changed() just makes the screen re-read what was granted.
     */
    private val askLocation = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { changed() }

    /**
     * Shared by every single-permission request (background location, Bluetooth, notifications),
     * so its callback can't tell which one came back and simply refreshes everything.
     */
    private val askOne = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { changed() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set up here, ahead of setContent, because Screen and its cards read prefs,
        // Automations.subscriptions and Automations.log during the first composition.
        prefs = Prefs(this)
        Automations.ensureLoaded(this)
        setContent {
            MaterialTheme(colorScheme = appDark) {

                Screen()
            }
        }
    }

    // Permissions may have been changed in Settings meanwhile, so the screen looks again.
    override fun onResume() {
        super.onResume()
        changed()
    }

    /**
     * Called after every switch, permission result, place removal and resume. Incrementing tick
     * recomposes each composable that reads it and invalidates the remember blocks keyed on it;
     * Automations.settingsChanged passes the same change on outside the UI.
     */
    internal fun changed() {
        tick.intValue = tick.intValue + 1
        Automations.settingsChanged(this)
    }

    /** Starts or stops the telemetry service, as [TelemetryService.needed] says. */
    internal fun updateService() {
        val intent = Intent(this, TelemetryService::class.java)
        if (TelemetryService.needed(prefs)) {
            // Any exception from starting the foreground service is swallowed, so the switch still
            // flips even if the service does not start.
            runCatching { ContextCompat.startForegroundService(this, intent) }
        } else {
            stopService(intent)
        }
    }

    /**
     * Maps each Need to how it is granted: runtime permissions go through the two launchers, and
     * special accesses open Settings. Branches whose SDK check fails do nothing, and no result
     * comes back from Settings, so onResume's changed() picks up those changes.
     */
    private fun grant(need: Need) {
        when (need) {
            Need.Location -> askLocation.launch(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            )
            // Background location can't be requested on its own: without foreground location this
            // asks for that first, and the user has to tap again afterwards. Below API 29 no
            // separate request exists, so nothing happens.
            Need.BackgroundLocation ->
                if (!Features.granted(this, Need.Location)) grant(Need.Location)
                else if (Build.VERSION.SDK_INT >= 29)
                    askOne.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)

            // On API 30+ it first tries the detail page for NotificationWatcher's listener
            // component. If that page is null (older SDK) or fails to open, the || falls through
            // to the general listener list.
            Need.NotificationAccess ->
                open(
                    if (Build.VERSION.SDK_INT >= 30)
                        Intent(Settings.ACTION_NOTIFICATION_LISTENER_DETAIL_SETTINGS)
                            .putExtra(
                                Settings.EXTRA_NOTIFICATION_LISTENER_COMPONENT_NAME,
                                ComponentName(this@AutomationsActivity, NotificationWatcher::class.java)
                                    .flattenToString(),
                            )
                    else null,
                ) || open(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))

            Need.DndAccess -> open(Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS))

            // Below API 31 no runtime Bluetooth permission is requested here, so tapping Open does
            // nothing.
            Need.Bluetooth ->
                if (Build.VERSION.SDK_INT >= 31)
                    askOne.launch(Manifest.permission.BLUETOOTH_CONNECT)

            // The runtime prompt is used only on API 33+ while the permission is missing.
            // Otherwise, for example when it is granted but the app's notifications are turned off
            // in Settings, the app's notification settings page opens instead.
            Need.Notifications ->
                if (Build.VERSION.SDK_INT >= 33 &&
                    !Features.has(this, Manifest.permission.POST_NOTIFICATIONS)
                ) {
                    askOne.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    open(
                        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName),
                    )
                }

            // The package: URI makes Settings open the overlay toggle for this app rather than the
            // list of all apps.
            Need.Overlay ->
                open(
                    Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName"),
                    ),
                )
        }
    }

    /**
     * Returns false for a null intent or when startActivity throws (for example when no activity
     * handles the intent), so callers can chain fallbacks with ||. It returns true only once the
     * start call has gone through.
     */
    private fun open(intent: Intent?): Boolean {
        intent ?: return false
        return runCatching { startActivity(intent) }.isSuccess
    }

    // ---- UI ----

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    internal fun Screen() {
        // Reading the value subscribes this scope to tick, so changed() recomposes the screen and
        // re-evaluates the cards below.
        tick.intValue
        // Not keyed on tick, so this is read from prefs once and afterwards only changes through
        // the state handed to masterSwitchCard.
        val automationsOn = remember { mutableStateOf(prefs.automations) }

        Scaffold(
            topBar = { TopAppBar(title = { Text("Automations") }, navigationIcon = { backNavigationIcon() }) },
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(padding)
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                    masterSwitchCard(automationsOn)
                }

                // Every card except Recent sits inside this check. Switching off removes them from
                // composition, which discards their remembered state, so they read fresh values
                // when switched back on.
                if (automationsOn.value) {
                    InUse()
                    Section(
                        "What automations can react to",
                        "When this happens on the phone…",
                        Features.triggers,
                    )
                    PlacesCard()
                    Section(
                        "What automations can do",
                        "…the phone can do this.",
                        Features.actions,
                    )
                    ValuesCard()
                }

                // Always shown, even when automations are off.
                Recent()
                Spacer(Modifier.height(8.dp))
            }
        }

        // The same dialog serves both FeatureRow and ValuesCard, which set explain. Open clears it
        // before calling grant, so the dialog is gone by the time the permission prompt or
        // Settings screen appears.
        explain.value?.let { need ->
            AlertDialog(
                onDismissRequest = { explain.value = null },
                confirmButton = { TextButton(onClick = { explain.value = null; grant(need) }) { Text("Open") } },
                dismissButton = { TextButton(onClick = { explain.value = null }) { Text("Cancel") } },
                title = { explainTitle(need) },
                text = { explainText(need) },
            )
        }
    }

    @Composable
    private fun InUse() {
        tick.intValue
        // Each subscription carries a trigger type; several automations may use the same one.
        val subs = Automations.subscriptions
        // distinct keeps the first-seen order, for example types zone, wifi, zone become zone,
        // wifi. mapNotNull drops any type that Features.trigger doesn't recognise.
        val inUse = subs.map { it.type }.distinct().mapNotNull { Features.trigger(it) }
        ElevatedCard(modifier = Modifier.fillMaxWidth()) {
            inUseCard(inUse)
        }
    }

    @Composable
    private fun Section(title: String, subtitle: String, items: List<Feature>) {
        tick.intValue
        val subs = Automations.subscriptions
        // A set, because FeatureRow only needs a membership test to tint the icon of a feature
        // that some automation subscribes to.
        val taken = subs.map { it.type }.toSet()
        ElevatedCard(modifier = Modifier.fillMaxWidth()) {
            sectionCard(title, subtitle, items, taken)
        }
    }

    @Composable
    private fun backNavigationIcon() {
        IconButton(onClick = { finish() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
    }

    /** The master switch, which also starts or stops the service that keeps automations running. */
    @Composable
    private fun masterSwitchCard(automationsOn: MutableState<Boolean>) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Automations on this phone", style = MaterialTheme.typography.titleMedium)
                Text(
                    if (automationsOn.value) "Your automations can react to this phone and use it."
                    else "Off: automations can't see or use this phone.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The order matters: prefs.automations must be written before updateService, because
            // TelemetryService.needed reads prefs to decide between start and stop. changed() then
            // tells Automations and the other cards.
            Switch(
                checked = automationsOn.value,
                onCheckedChange = {
                    automationsOn.value = it
                    prefs.automations = it
                    updateService()
                    changed()
                },
            )
        }
    }

    @Composable
    private fun inUseCard(inUse: List<Feature>) {
        Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 12.dp)) {
            Text("In use", style = MaterialTheme.typography.titleSmall)
            // With no triggers in use a placeholder shows; otherwise the titles are joined with a
            // middle dot, e.g. Place · Wi-Fi.
            Text(
                if (inUse.isEmpty()) "No automation reacts to this phone yet."
                else inUse.joinToString(" · ") { it.title },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    /** Only what this phone supports is listed. */
    @Composable
    private fun sectionCard(title: String, subtitle: String, items: List<Feature>, taken: Set<String>) {
        Column(modifier = Modifier.padding(vertical = 10.dp)) {
            Text(
                title,
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 2.dp),
            )
            Text(
                subtitle,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 2.dp),
            )
            // Unavailable features are filtered out here, not in Features.triggers or
            // Features.actions, so the same lists serve both Section and InUse's lookup.
            for (f in items.filter { it.available(this@AutomationsActivity) }) FeatureRow(f, f.type in taken)
        }
    }

    @Composable
    private fun explainTitle(need: Need) {
        Text(need.title)
    }

    @Composable
    private fun explainText(need: Need) {
        Text(
            when (need) {
                Need.Location -> "Lets the phone know when you arrive at or leave your places, and read " +
                    "the Wi-Fi name. Your location stays on the phone."
                Need.BackgroundLocation -> "Places and Wi-Fi also work while the app isn't open. Choose " +
                    "“Allow all the time”."
                Need.NotificationAccess -> "Lets automations react to notifications from other apps. " +
                    "Turn on access for this app in the list that opens."
                Need.DndAccess -> "Lets automations turn Do Not Disturb on or off and change volumes " +
                    "while it is on."
                Need.Bluetooth -> "Lets automations see which Bluetooth devices connect."
                Need.Notifications -> "Lets automations show notifications and ask you questions."
                Need.Overlay -> "Lets automations open links and apps while you're using another app."
            },
        )
    }

    @Composable
    internal fun FeatureRow(feature: Feature, used: Boolean) {
        tick.intValue
        // Keyed on tick, so after changed() the switch re-reads Features.enabled rather than
        // keeping its own last value. Between ticks, flipping the switch updates on directly so it
        // responds at once.
        val on = remember(tick.intValue) { mutableStateOf(Features.enabled(this, feature)) }
        val missing = Features.missing(this, feature)
        val better = Features.missingBetter(this, feature)

        Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(feature.icon, null, tint = if (used) brand else MaterialTheme.colorScheme.onSurfaceVariant)
                Column(Modifier.weight(1f)) {
                    Text(feature.title, style = MaterialTheme.typography.bodyLarge)
                    Text(
                        feature.description,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // prefs.automationsOff holds the keys that are switched off: turning a feature on
                // removes its key, and turning it off adds it. So a feature with no entry counts
                // as on by default.
                Switch(
                    checked = on.value,
                    onCheckedChange = {
                        on.value = it
                        prefs.automationsOff = if (it) prefs.automationsOff - feature.key
                        else prefs.automationsOff + feature.key
                        changed()
                    },
                )
            }

            // What it still needs is only shown while it's switched on.
            if (on.value && (missing.isNotEmpty() || better.isNotEmpty())) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(start = 38.dp, top = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A missing required permission takes priority over an optional one.
                    // better.first() can't fail here, because the enclosing check guarantees that
                    // if missing is empty, better is not.
                    val need = (missing.firstOrNull() ?: better.first())
                    val bad = missing.isNotEmpty()
                    Icon(
                        Icons.Filled.ErrorOutline, null,
                        modifier = Modifier.size(16.dp),
                        tint = if (bad) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        if (bad) "Needs “${need.title}”" else "Works better with “${need.title}”",
                        color = if (bad) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(onClick = { explain.value = need }) { Text("Explain") }
                }
            }
        }
    }

    // ---- Values ----

    /** The values automations can read into their text, each with its own switch. */
    @Composable
    private fun ValuesCard() {
        tick.intValue
        ElevatedCard(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(vertical = 10.dp)) {
                Text(
                    "Values automations can read",
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 2.dp),
                )
                Text(
                    "Used in an automation's text, like “Battery at {{phone.battery}}%”. " +
                        "They only go where that automation sends them.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 2.dp),
                )

                for (field in Values.fields) {
                    // remember inside the loop is keyed on tick, like FeatureRow, so each field's
                    // switch re-reads Values.enabled after changed(). The loop runs over the same
                    // fixed list on every recomposition, which keeps each remember tied to its
                    // field.
                    val on = remember(tick.intValue) { mutableStateOf(Values.enabled(this@AutomationsActivity, field)) }
                    // need stays null when the field requires no permission or already has it, so
                    // the Needs text and the Explain button appear only for a real gap.
                    val need = field.needs?.takeUnless { Features.granted(this@AutomationsActivity, it) }
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 6.dp),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text(field.title, style = MaterialTheme.typography.bodyLarge)
                            Text(
                                // When it's on but can't be read, says which permission is
                                // missing, in the error colour.
                                if (on.value && need != null) "Needs “${need.title}”" else field.description,
                                color = if (on.value && need != null)
                                    MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        if (on.value && need != null) {
                            TextButton(onClick = { explain.value = need }) { Text("Explain") }
                        }
                        Switch(
                            checked = on.value,
                            onCheckedChange = {
                                on.value = it
                                Values.set(this@AutomationsActivity, field, it)
                                changed()
                            },
                        )
                    }
                }
            }
        }
    }

    // ---- places ----

    @Composable
    private fun PlacesCard() {
        // Reloaded whenever tick changes. Because onResume calls changed(), places added or edited
        // in PlacePickerActivity show up on return.
        val places = remember(tick.intValue) { Places.list(this) }
        // Both remember calls come before the early return, so they run on every composition
        // whether or not the card is shown.
        val confirmRemove = remember { mutableStateOf<Places.Place?>(null) }

        // The card is hidden whenever the zone trigger isn't available on this phone, for the same
        // reason sectionCard filters by availability.
        if (!Features.trigger("zone")!!.available(this)) return

        ElevatedCard(modifier = Modifier.fillMaxWidth()) {
            placesContent(places, confirmRemove)
        }

        // Remove deletes the place by id, clears the dialog and calls changed(), which reloads
        // places and tells Automations its zones have changed.
        confirmRemove.value?.let { p ->
            AlertDialog(
                onDismissRequest = { confirmRemove.value = null },
                confirmButton = {
                    TextButton(onClick = {
                        Places.remove(this, p.id); confirmRemove.value = null; changed()
                    }) { Text("Remove") }
                },
                dismissButton = { placesDismiss(confirmRemove) },
                title = { placesTitle(p) },
                text = { Text("Automations that used it will stop firing — they never do more than that.") },
            )
        }
    }

    /** Each place with remove; tapping one edits it in [PlacePickerActivity], the button adds one. */
    @Composable
    private fun placesContent(places: List<Places.Place>, confirmRemove: MutableState<Places.Place?>) {
        Column(modifier = Modifier.padding(vertical = 10.dp)) {
            Text(
                "Places",
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 2.dp),
            )
            Text(
                if (places.isEmpty()) "No places yet. Add one to react when you arrive or leave."
                else "Automations can react when you arrive at or leave these.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 2.dp),
            )
            for (p in places) {
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clickable {
                            // Passing the place id in EXTRA_PLACE opens the picker on that place
                            // for editing. The Add button below sends no extra, so the picker
                            // starts on a new place.
                            startActivity(
                                Intent(this@AutomationsActivity, PlacePickerActivity::class.java)
                                    .putExtra(PlacePickerActivity.EXTRA_PLACE, p.id),
                            )
                        }
                        .padding(start = 18.dp, end = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.Place, null, tint = brand)
                    Column(Modifier.weight(1f)) {
                        Text(p.name, style = MaterialTheme.typography.bodyLarge)
                        // radius is shown in metres, and PlaceMap.format renders the coordinates.
                        Text(
                            "${p.radius} m around ${PlaceMap.format(p.lat, p.lng)}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    IconButton(onClick = { confirmRemove.value = p }) { Icon(Icons.Filled.Delete, "Remove ${p.name}") }
                }
            }
            // Shown even when the list is empty, so the first place can be added from the
            // placeholder state.
            TextButton(
                onClick = { startActivity(Intent(this@AutomationsActivity, PlacePickerActivity::class.java)) },
                modifier = Modifier.padding(horizontal = 8.dp),
            ) {
                Icon(Icons.Filled.Add, null)
                Spacer(Modifier.width(6.dp))
                Text("Add a place")
            }
        }
    }

    @Composable
    private fun placesDismiss(confirmRemove: MutableState<Places.Place?>) {
        TextButton(onClick = { confirmRemove.value = null }) { Text("Cancel") }
    }

    @Composable
    private fun placesTitle(p: Places.Place) {
        Text("Remove “${p.name}”?")
    }

    // ---- recent ----

    @Composable
    private fun Recent() {
        // The log is read without tick, so it shows whatever Automations holds at the time Recent
        // is composed.
        val log = Automations.log
        ElevatedCard(modifier = Modifier.fillMaxWidth()) {
            recentCard(log)
        }
    }

    @Composable
    private fun recentCard(log: List<Automations.LogEntry>) {
        Column(modifier = Modifier.padding(vertical = 10.dp)) {
            Text(
                "Recent",
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(horizontal = 18.dp, vertical = 2.dp),
            )
            if (log.isEmpty()) {
                Text(
                    "Nothing has happened yet.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 18.dp, vertical = 2.dp),
                )
            }
            for (entry in log) LogRow(entry)
        }
    }

    @Composable
    internal fun LogRow(entry: Automations.LogEntry) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Icon(
                when (entry.ok) {
                    true -> Icons.Filled.CheckCircle
                    false -> Icons.Filled.ErrorOutline
                    null -> Icons.Filled.AutoMode
                },
                null,
                modifier = Modifier.size(20.dp),
                tint = when (entry.ok) {
                    true -> mint
                    false -> MaterialTheme.colorScheme.error
                    null -> MaterialTheme.colorScheme.onSurfaceVariant
                },
            )
            Column(Modifier.weight(1f)) {
                Text(entry.title, style = MaterialTheme.typography.bodyMedium)
                // listOfNotNull drops a missing automation name or message, so the line never
                // holds empty separators. For example, a run of Morning with message Sent gives
                // “Morning” · Sent · followed by the relative time.
                Text(
                    listOfNotNull(
                        entry.automation?.let { "“$it”" },
                        entry.message,
                        // Relative to now, to the minute.
                        DateUtils.getRelativeTimeSpanString(entry.at, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString(),
                    ).joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}
