/*
 * Lets the user configure one placed home-screen widget and returns the result to the host.
 * onCreate reads the widget id from the launching intent, presets a cancelled result, then loads
 * the widget's kind and any saved config and hands both to the Compose Screen. Screen holds the
 * form state (source, look, opacity, theme), builds a HomeModel from it on every recomposition and
 * feeds that to Preview. Preview composes a throwaway GlanceAppWidget into RemoteViews off the
 * main thread. The option list comes from HomeApi on the IO dispatcher, and the chosen source's
 * entry is refetched through HomeRefresh. Only done writes anything: it saves, reports RESULT_OK
 * and closes.
 */
package space.bradevex.companion.home

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.RemoteViews
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.glance.ExperimentalGlanceApi
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.compose
import androidx.glance.appwidget.provideContent
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import space.bradevex.companion.Prefs
import space.bradevex.companion.appDark

/**
 * The widget configuration screen, opened for a placed widget. It lets the user pick what the
 * widget shows and how it looks, previews the result, and saves it for that widget.
 */
class HomeConfigActivity : ComponentActivity() {

    /**
     * Stays INVALID until onCreate reads the intent; done uses it as the key for saving, the
     * result extra and the redraw.
     */
    private var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getIntExtra returns the INVALID default when the extra is absent, and the elvis covers a
        // null intent, so both cases end in the finish below.
        appWidgetId = intent?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
            AppWidgetManager.INVALID_APPWIDGET_ID) ?: AppWidgetManager.INVALID_APPWIDGET_ID
        // Finishing here sets no result, so the activity returns the Activity default,
        // RESULT_CANCELED.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return }

        // Answer "cancelled" up front: backing out must not leave the host waiting.
        setResult(RESULT_CANCELED, Intent().putExtra(
            AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))

        // Both are read once on the main thread before any UI. A null config means a fresh
        // placement: Screen then uses defaults and labels the button "Add widget".
        val kind = HomeWidgets.kindOf(this, appWidgetId)
        val config = HomeStore.config(this, appWidgetId)
        setContent {
            MaterialTheme(colorScheme = appDark) {
                Screen(kind, config)
            }
        }
    }

    /**
     * Saves first, then replaces the preset cancelled result with RESULT_OK for the same id. It
     * redraws only this widget, starts a refresh limited to the chosen source's key, schedules
     * background work and closes.
     */
    private fun done(config: HomeConfig) {
        HomeStore.save(this, appWidgetId, config)
        setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
        HomeRefresh.redraw(applicationContext, appWidgetId)
        // With no source chosen (possible when signed out), null is passed instead of a one-key
        // set.
        HomeRefresh.launch(applicationContext, config.source?.let { setOf(it.key) })
        HomeWork.schedule(applicationContext)
        finish()
    }

    /**
     * The top-bar title for each widget kind.
     */
    private fun kindName(kind: Kind): String = when (kind) {
        Kind.ANY -> "Bradevex widget"
        Kind.NOWPLAYING -> "Now playing"
        Kind.DISCORD -> "Discord status"
        Kind.CUSTOM -> "Custom widget"
    }

    // --- The form ----------------------------------------------------------

    /** One choosable thing to show: its source plus how to present it in the list. */
    data class Option(val source: Source, val name: String, val detail: String)

    /** The widgets offered for this kind. `null` = fetch failed. */
    private fun options(kind: Kind): List<Option>? {
        /**
         * Both calls must succeed: either one returning null makes the whole result null, which
         * Screen shows as the failure text with a retry button.
         */
        val list = HomeApi.widgets(this) ?: return null
        val me = HomeApi.me(this) ?: return null
        val out = mutableListOf<Option>()
        /**
         * Only the ANY kind offers the two live sources; for the other kinds the list holds server
         * widgets alone.
         */
        if (kind == Kind.ANY) {
            out += Option(Source("nowplaying"), "Now playing", "Live: the song you're listening to")
            out += Option(Source("discord"), "Discord status", "Live: your status and activities")
        }
        for (w in list) {
            // These types never become list entries, even though the server lists them.
            if (w.type in HomeRender.UNSUPPORTED) continue
            if (w.type == "nowplaying" || w.type == "profile" || w.type == "activities") continue
            // The CUSTOM kind keeps only custom widgets.
            if (kind == Kind.CUSTOM && w.type != "custom") continue
            // Both flags set gives the combined text, page alone gives "page", and every other
            // case, including neither flag, falls to "new tab".
            val place = when {
                w.newtab && w.page -> "On your new tab and page"
                w.page -> "On your page"
                else -> "On your new tab"
            }
            // Untitled entries get a derived name: the generic bucket name for default ones,
            // the widget's own name for a custom one.
            val named = w.title ?: if (w.type == "custom") {
                // One extra network call per untitled custom widget, made on the IO thread this
                // runs on. A missing or blank name falls back to "Custom widget".
                HomeApi.widget(this, me, w.id).json()?.optString("name")
                    ?.takeIf { it.isNotBlank() } ?: "Custom widget"
            } else HomeRender.NAMES[w.type] ?: w.type
            // The type label appears only when the name does not already come from the type. For
            // example, titled "Gym" with page=true and newtab=false gives the name "Gym" and the
            // detail "<type name> · On your page". An untitled non-custom entry is named by its
            // type, so its detail is just the place.
            val kindLabel = if (w.title != null || w.type == "custom")
                HomeRender.NAMES[w.type] ?: "" else ""
            // The source keeps the title, or "" when untitled.
            out += Option(Source("widget", w.id, w.type, w.title ?: ""),
                named, listOf(kindLabel, place).filter { it.isNotBlank() }.joinToString(" · "))
        }
        return out
    }

    companion object {
        /**
         * Preview backgrounds, indexed by the backdrop state and cycled in order.
         */
        val BACKDROPS = listOf(
            Brush.linearGradient(listOf(Color(0xFFFF7AB6), Color(0xFF8B6DFF), Color(0xFF3DD6F5))),
            Brush.linearGradient(listOf(Color(0xFFFDF2E9), Color(0xFFE6E9FF), Color(0xFFD7F5E9))),
            Brush.linearGradient(listOf(Color(0xFF0B1021), Color(0xFF26144A), Color(0xFF0E3B3A))),
        )
    }

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun Screen(kind: Kind, initial: HomeConfig?) {
        // Read once per screen, so signing in while this screen is open is not noticed.
        val signedIn = remember { Prefs(this).signedIn }
        // The two fixed kinds skip the list fetch and the Show section.
        val fixed = kind == Kind.NOWPLAYING || kind == Kind.DISCORD

        var source by remember { mutableStateOf(initial?.source ?: HomeModel.default(kind)) }
        var look by remember { mutableStateOf(initial?.style?.look ?: Look.GLASS) }
        // Opacity is a whole percent from 0 to 100, set by the slider below.
        var opacity by remember { mutableIntStateOf(initial?.style?.opacity ?: Style.DEFAULT_GLASS) }
        var theme by remember { mutableStateOf(initial?.style?.theme ?: Theme.AUTO) }

        var options by remember { mutableStateOf<List<Option>?>(null) }
        var failed by remember { mutableStateOf(false) }

        // Read synchronously so the first preview frame already has the stored data.
        var entry by remember { mutableStateOf(source?.let { HomeStore.entry(this, it.key) }) }

        // Chip index: 0 is Small, 1 is Wide, 2 is Big. The preview starts Wide.
        var previewSize by remember { mutableIntStateOf(1) }
        var backdrop by remember { mutableIntStateOf(0) }
        // Retry counter: each increment changes the key and restarts the list load.
        var loads by remember { mutableIntStateOf(0) }

        // Load the widget list once, then again on retry.
        if (!fixed && signedIn) {
            // failed is cleared before fetching so the loading text shows again during a retry.
            LaunchedEffect(loads) {
                failed = false
                val loaded = withContext(Dispatchers.IO) { options(kind) }
                if (loaded == null) failed = true else options = loaded
            }
        }

        // Seed the preview with the stored copy now, then revalidate off the main
        // thread - fetching each new selection as you browse.
        LaunchedEffect(source) {
            // No source selected, so there is nothing to preview or fetch.
            val src = source ?: return@LaunchedEffect
            // Picking a new source cancels this effect, so a slow fetch for an earlier pick is
            // never assigned over the newer one.
            entry = HomeStore.entry(this@HomeConfigActivity, src.key)
            if (!signedIn) return@LaunchedEffect
            // A null fetch result replaces the stored copy with null.
            entry = withContext(Dispatchers.IO) { fetchEntry(this@HomeConfigActivity, src) }
        }

        // Rebuilt on each recomposition from the current state, so the Preview effect restarts
        // whenever source, style, entry or sign-in change.
        val style = Style(look, opacity, theme)
        val model = HomeModel(appWidgetId, kind, source, style, entry, signedIn, true)

        val scroll = rememberScrollState()
        Scaffold(
            topBar = { TopAppBar(title = { Text(kindName(kind)) }) }
        ) { inner ->
            Column(
                Modifier.fillMaxSize().padding(inner),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Preview stays sticky, while the controls scroll beneath it.
                Column(
                    Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Kept outside the scrolling column so the preview stays in view while the
                    // controls scroll.
                    Preview(model, previewSize, backdrop)

                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The chip index is the value sizeDp maps to a size.
                        listOf("Small", "Wide", "Big").forEachIndexed { i, label ->
                            FilterChip(
                                selected = previewSize == i,
                                onClick = { previewSize = i },
                                label = { Text(label) },
                            )
                        }
                        Spacer(Modifier.weight(1f))
                        // The swatch shows the next backdrop, and tapping it advances to that one.
                        // With three backdrops the index goes 0, 1, 2 and back to 0.
                        Box(
                            Modifier.size(32.dp).clip(RoundedCornerShape(50))
                                .background(BACKDROPS[(backdrop + 1) % BACKDROPS.size])
                                .clickable { backdrop = (backdrop + 1) % BACKDROPS.size },
                        )
                    }
                }

                // weight gives this column only the height left under the preview, which is what
                // lets it scroll on its own.
                Column(
                    Modifier
                        .weight(1f)
                        .verticalScroll(scroll)
                        .padding(horizontal = 20.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    if (!signedIn) {
                        ElevatedCard(Modifier.fillMaxWidth()) { SignInPrompt() }
                    }

                    // Fixed-source widgets have nothing to pick.
                    if (!fixed && signedIn) {
                        // Picking an option sets source, which restarts the source effect to
                        // refetch the entry.
                        Section("Show") { ShowSection(kind, options, failed, { loads++ }) { source = it } }
                    }

                    // Style changes only update local state; nothing is saved until the button is
                    // pressed.
                    Section("Style") { StyleSection({ look = it }, { opacity = it }, { theme = it }, look, opacity, theme) }

                    // Save needs a selection that is still listed; signed-out users can always save.
                    val hasSelection = source != null
                    // True only once options have loaded and lack the chosen widget's key. While
                    // the list is still null the comparison is false, so a saved widget can be
                    // kept during loading.
                    val widgetMissing = source?.kind == "widget" && options?.none { it.source.key == source?.key } == true
                    // A signed-out user can save even with a null source.
                    val enabled = (hasSelection && !widgetMissing) || !signedIn

                    Button(
                        onClick = { done(HomeConfig(source, style)) },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = enabled,
                    ) { ButtonLabel(initial) }
                    Spacer(Modifier.height(12.dp))
                }
            }
        }
    }

    @Composable
    private fun Section(title: String, content: @Composable () -> Unit) {
        ElevatedCard(Modifier.fillMaxWidth()) { SectionBody(title, content) }
    }

    /** The widget rendered from its config, size-switchable via chips. */
    @Composable
    private fun Preview(model: HomeModel, previewSize: Int, backdrop: Int) {
        // Any index other than 0 or 2 is treated as Wide.
        fun sizeDp(i: Int) = when (i) {
            0 -> DpSize(150.dp, 150.dp)
            2 -> DpSize(300.dp, 230.dp)
            else -> DpSize(300.dp, 140.dp)
        }
        val size = sizeDp(previewSize)
        var views by remember { mutableStateOf<RemoteViews?>(null) }
        // previewSize is a key because size derives from it.
        LaunchedEffect(model.source, model.style, model.entry, model.signedIn, previewSize) {
            // A build failure leaves views null, so only the backdrop is shown; a build cancelled by
            // a newer one leaves the shown views until that one is done.
            views = runCatching { withContext(Dispatchers.Default) { buildPreview(this@HomeConfigActivity, size, model) } }
                .getOrElse { if (it is CancellationException) throw it else null }
        }
        Box(
            Modifier.fillMaxWidth().height(size.height + 32.dp)
                .clip(RoundedCornerShape(20.dp)).background(BACKDROPS[backdrop]),
            contentAlignment = Alignment.Center,
        ) {
            // update reruns with each new RemoteViews: it drops the old child and applies the new
            // one. An apply failure is swallowed and leaves the frame empty.
            views?.let { rv ->
                AndroidView(
                    factory = { FrameLayout(it) },
                    modifier = Modifier.size(size.width, size.height),
                    update = { f ->
                        f.removeAllViews()
                        runCatching { f.addView(rv.apply(f.context, f)) }
                    },
                )
            }
        }
    }

    /** The list of what this widget can show: loading, a failure with retry, or the options. */
    @Composable
    private fun ShowSection(
        kind: Kind, options: List<Option>?, failed: Boolean, onRetry: () -> Unit, onPick: (Source) -> Unit,
    ) {
        // The branches are not exclusive: after a failure, any list loaded earlier still shows
        // under the error.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            if (failed) {
                Text("Couldn't load your widgets.", color = MaterialTheme.colorScheme.error)
                TextButton(onClick = onRetry) { Text("Retry") }
            } else if (options == null) {
                Text("Loading your widgets…")
            }
            // An empty but loaded list gets a message instead of nothing.
            if (options?.isEmpty() == true) {
                Text(if (kind == Kind.CUSTOM) "You have no custom widgets yet." else "You have no widgets yet.")
            }
            options?.forEach { o ->
                Column(Modifier.fillMaxWidth().clickable { onPick(o.source) }.padding(vertical = 6.dp)) {
                    Text(o.name, style = MaterialTheme.typography.bodyLarge)
                    if (o.detail.isNotBlank()) Text(o.detail, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/** A settings card's content: its title over the section. */
@Composable
private fun SectionBody(title: String, content: @Composable () -> Unit) {
    // The shared padding and spacing for every settings card.
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        content()
    }
}

/** Look, opacity and theme of the widget. */
@Composable
private fun StyleSection(
    onLook: (Look) -> Unit, onOpacity: (Int) -> Unit, onTheme: (Theme) -> Unit,
    look: Look, opacity: Int, theme: Theme,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The selected chip marks the current look; tapping one reports it up to Screen.
        listOf(Look.GLASS to "Glass", Look.SOLID to "Solid", Look.CLEAR to "Clear").forEach { (l, name) ->
            FilterChip(selected = look == l, onClick = { onLook(l) }, label = { Text(name) })
        }
    }
    // The clear look draws no background, so its opacity has nothing to set.
    if (look != Look.CLEAR) {
        Text("Opacity $opacity%")
        // The float is cut to an int, so 42.9 becomes 42.
        Slider(value = opacity.toFloat(), onValueChange = { onOpacity(it.toInt()) }, valueRange = 0f..100f)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf(Theme.AUTO to "Auto", Theme.DARK to "Dark", Theme.LIGHT to "Light").forEach { (t, name) ->
            FilterChip(selected = theme == t, onClick = { onTheme(t) }, label = { Text(name) })
        }
    }
}

/** "Add widget" for a new placement, "Save" when it was configured before. */
@Composable
private fun ButtonLabel(initial: HomeConfig?) {
    // A null initial config means the widget was never configured before.
    Text(if (initial == null) "Add widget" else "Save")
}

@Composable
private fun SignInPrompt() {
    // Shown in place of the Show section when the user is not signed in.
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Sign in to Bradevex", style = MaterialTheme.typography.titleMedium)
        Text("Open the app and sign in to pick what this widget shows.")
    }
}

/** Fetch [source] now (off the main thread) and return what is stored for it. */
private fun fetchEntry(ctx: Context, source: Source): Entry? = HomeRefresh.fetch(ctx, source)

/** The widget drawn from [model] at [size], as the host would show it. */
@OptIn(ExperimentalGlanceApi::class)
private suspend fun buildPreview(ctx: Context, size: DpSize, model: HomeModel): RemoteViews =
    object : GlanceAppWidget() {
        // Exact mode renders just the one size passed to compose below.
        override val sizeMode = SizeMode.Exact
        override suspend fun provideGlance(context: Context, id: GlanceId) {
            // The GlanceId is ignored: the content is drawn only from the captured model. The
            // anonymous widget is never registered, and compose turns it straight into
            // RemoteViews.
            provideContent { HomeContent(model) }
        }
    }.compose(ctx, size = size)
