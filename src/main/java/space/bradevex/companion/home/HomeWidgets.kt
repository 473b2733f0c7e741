package space.bradevex.companion.home

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState

import space.bradevex.companion.Prefs

/**
 * The one seam between the acting places (app start, signed-in/out) and the Home widgets. It knows
 * the placements (which kind the host bound each AppWidget id as) and tolerates the platform or the
 * Glance manager being unavailable.
 */
object HomeWidgets {

    /** The widget-kind receiver a [kind]'s instances are bound to. */
    private fun receiver(kind: Kind) = when (kind) {
        // Keep each kind paired with the same kind in widget(); placed() lists ids through the
        // widget class, and ids() lists them through this receiver.
        Kind.ANY -> BradevexHomeReceiver::class.java
        Kind.NOWPLAYING -> NowPlayingHomeReceiver::class.java
        Kind.DISCORD -> DiscordHomeReceiver::class.java
        Kind.CUSTOM -> CustomHomeReceiver::class.java
    }

    /** The widget instance for a [kind]. */
    fun widget(kind: Kind): GlanceAppWidget = when (kind) {
        Kind.ANY -> BradevexHomeWidget()
        Kind.NOWPLAYING -> NowPlayingHomeWidget()
        Kind.DISCORD -> DiscordHomeWidget()
        Kind.CUSTOM -> CustomHomeWidget()
    }

    /** A [kind]'s receiver as a [ComponentName]. */
    fun receiverOf(kind: Kind): ComponentName = ComponentName("space.bradevex.companion", receiver(kind).name)

    /**
     * Any failure from the platform reads as no placements, so any() is false and kindOf falls
     * back to Kind.ANY.
     */
    private fun ids(context: Context, kind: Kind): IntArray = runCatching {
        AppWidgetManager.getInstance(context).getAppWidgetIds(ComponentName(context, receiver(kind)))
    }.getOrDefault(intArrayOf())

    /** True once the user has placed at least one Home widget (of any kind). Tolerates the platform
     *  being unavailable. */
    fun any(context: Context): Boolean = Kind.entries.any { ids(context, it).isNotEmpty() }

    /** The kind [appWidgetId]'s instance was bound as, read from the host — [Kind.ANY] if no kind
     *  matches. */
    fun kindOf(context: Context, appWidgetId: Int): Kind =
        Kind.entries.firstOrNull { appWidgetId in ids(context, it) } ?: Kind.ANY

    /** Each live placed instance, paired with the Glance id (to write state / push a redraw) and the
     *  widget (to update). A kind whose ids the manager can't list contributes nothing. */
    suspend fun placed(context: Context): List<Placed> {
        val manager = GlanceAppWidgetManager(context)
        return buildList {
            Kind.entries.forEach { kind ->
                val widget = widget(kind)
                // A failed listing is swallowed per kind, so the other kinds are still collected.
                val glanceIds = runCatching { manager.getGlanceIds(widget::class.java) }.getOrDefault(emptyList())
                glanceIds.forEach { id ->
                    val appWidgetId = manager.getAppWidgetId(id)
                    add(Placed(id, appWidgetId, kind, widget, HomeModel.sourceFor(context, appWidgetId, kind)))
                }
            }
        }
    }

    /** A live placement. */
    class Placed(val id: GlanceId, val appWidgetId: Int, val kind: Kind, val widget: GlanceAppWidget, val source: Source?)

    /** The common content redraw: bump the glance [HomeGlance.REV] and push each instance through its
     *  kind's widget to re-render. Per-instance failures are suppressed so one bad placement can't
     *  abort the rest of the redraw. */
    suspend fun redraw(context: Context, which: List<Placed>) {
        /**
         * Each placement has its own runCatching, so one failure skips only that instance. Errors
         * are dropped without a trace.
         */
        which.forEach { placed ->
            runCatching {
                // The state write comes before update, so the render sees the new revision value.
                updateAppWidgetState(context, placed.id) { it[HomeGlance.REV] = System.currentTimeMillis() }
                placed.widget.update(context, placed.id)
            }
        }
    }

    /** Redraw every live placement. */
    suspend fun redrawAll(context: Context) = redraw(context, placed(context))

    /** The per-instance reconfigure intent. */
    fun configureIntent(context: Context, appWidgetId: Int): Intent =
        Intent(context, HomeConfigActivity::class.java)
            .setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)

    /** The app just started. With a widget placed, this keeps the periodic tick enqueued and re-pulls
     *  state when none was pulled in the last minute or the user isn't signed in. A no-op with nothing
     *  placed. */
    fun appStarted(context: Context) {
        if (!any(context)) return
        HomeWork.schedule(context)
        // 60_000 ms is one minute. For example, a run 30 s ago with the user signed in launches
        // nothing, while a signed-out user always gets a refresh.
        if (System.currentTimeMillis() - HomeStore.lastRun(context) > 60_000 || !Prefs(context).signedIn) {
            HomeRefresh.launch(context)
        }
    }

    /** The user just signed in: drop the stored snapshot, reset the state cursor, and refresh when a
     *  widget is placed. */
    fun signedIn(context: Context) {
        // The old account's data and cursor are cleared before the refresh is launched.
        HomeStore.clearData(context)
        Prefs(context).stateCursor = ""
        if (any(context)) HomeRefresh.launch(context)
    }

    /** The user just signed out: drop the stored data and images, reset the state cursor, and
     *  refresh. */
    fun signedOut(context: Context) {
        // Unlike signedIn, the refresh below runs even with no widget placed.
        HomeStore.clearData(context)
        HomeImages.clear(context)
        Prefs(context).stateCursor = ""
        // Redraw: the removed data leaves a default card, the removed images a placeholder —
        // neither must keep showing the previous identity while awaiting its next tick.
        HomeRefresh.launch(context)
    }
}
