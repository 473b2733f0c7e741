package space.bradevex.companion.home

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.ImageProvider
import androidx.glance.action.Action
import androidx.glance.action.actionParametersOf
import androidx.glance.action.clickable
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.color.ColorProvider
import androidx.glance.unit.ColorProvider
import space.bradevex.companion.MainActivity

/**
 * Context threaded through the Glance sub-composables: which instance this is ([m]), its [size]
 * (drives the per-widget layout), its [look] and [theme]. [cp] resolves a [Col] for the [theme];
 * `m.preview` disables navigation; [clear] marks the Clear look.
 */
class Ui(
    val context: Context,
    val m: HomeModel,
    val size: DpSize,
) {
    val look: Look = m.style.look
    val theme: Theme = m.style.theme
    val clear: Boolean = look == Look.CLEAR
    // The system night mode (uiMode) — what AUTO follows.
    private val nightNow: Boolean =
        (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
    /**
     * px() truncates before its floor of 1, so 0.2dp at density 2.0 gives 0.4, then 0, then 1.
     */
    val density: Float = context.resources.displayMetrics.density

    val fg = Col(Color(0xFFF5F3FA), Color(0xFF17141F))
    /**
     * The Clear look swaps the muted greys for translucent tones; other looks use opaque ones.
     */
    val muted = if (clear) Col(Color(0xE6FFFFFF), Color(0xD917141F)) else Col(Color(0xFFB9B1CB), Color(0xFF5E566E))
    val accent = Col(Color(0xFFB7A6FF), Color(0xFF5B3DF0))
    val good = Col(Color(0xFF7EE0A0), Color(0xFF1C8A4B))
    val bad = Col(Color(0xFFFF8FA3), Color(0xFFC92A48))
    val warn = Col(Color(0xFFF0B232), Color(0xFFB57A00))
    val track = Col(Color(0x2EFFFFFF), Color(0x1F17141F))   // unfilled tracks
    val chip = Col(Color(0x1FFFFFFF), Color(0x1417141F))    // pill chips
    val onAccent = Col(Color(0xFF17141F), Color(0xFFFFFFFF))
    val line = Col(Color(0x1FFFFFFF), Color(0x1A17141F))    // hairline borders

    val wide get() = size.width >= 200.dp   // at least 200dp wide
    val tall get() = size.height >= 160.dp  // at least 160dp tall
    /**
     * Both thresholds must be missed: a 250x100dp widget is wide, not small.
     */
    val small get() = !wide && !tall        // neither: compact single column

    /** Dark scheme: forced DARK, or AUTO while the system is in night mode. */
    val dark: Boolean get() = theme == Theme.DARK || (theme == Theme.AUTO && nightNow)

    /** A per-instance-themed colour; AUTO follows the system day/night. */
    fun cp(c: Col): ColorProvider = when (theme) {
        // AUTO hands both colours to the provider, so day/night is resolved at draw time rather
        // than fixed when this Ui was built.
        Theme.AUTO -> ColorProvider(day = c.light, night = c.dark)
        Theme.DARK -> ColorProvider(c.dark)
        Theme.LIGHT -> ColorProvider(c.light)
    }
    fun cp(c: Color): ColorProvider = ColorProvider(c)

    /** [shape] for this widget. */
    fun shape(res: Int, c: Col): ImageProvider = shape(this, res, c)

    /**
     * The scheme value right now, as an ARGB int, resolved from [theme] (AUTO uses the current
     * system night mode).
     */
    fun now(c: Col): Int = when (theme) {
        // Unlike cp(), this uses nightNow read at construction, so the value keeps the mode of
        // that moment until a new Ui is built.
        Theme.AUTO -> if (nightNow) c.dark else c.light
        Theme.DARK -> c.dark
        Theme.LIGHT -> c.light
    }.toArgb()

    /** dp → px, at least 1. */
    fun px(dp: Dp): Int = (dp.value * density).toInt().coerceAtLeast(1)

    /** Open a URL in the browser (no-op in preview / for blank URLs). */
    fun open(url: String?): GlanceModifier {
        // Previews and blank URLs get a plain modifier, so there is no click handler.
        if (m.preview || url.isNullOrBlank()) return GlanceModifier
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        return GlanceModifier.clickable(actionStartActivity(intent))
    }

    /** Tap → run [action]; no-op in preview or without an action. */
    fun tap(action: Action?): GlanceModifier =
        if (m.preview || action == null) GlanceModifier else GlanceModifier.clickable(action)

    /** Open the companion app. */
    val openApp: Action
        get() = actionStartActivity(
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )

    /** Launch this instance's configure screen. */
    val configure: Action
        get() = actionStartActivity(HomeWidgets.configureIntent(context, m.appWidgetId))

    /**
     * The automation string goes to ButtonPressAction under its BUTTON key; previews get no click
     * handler.
     */
    fun press(automation: String): GlanceModifier =
        if (m.preview) GlanceModifier
        else GlanceModifier.clickable(
            actionRunCallback<ButtonPressAction>(actionParametersOf(ButtonPressAction.BUTTON to automation))
        )

    /** ⟳ tap action — runs [RefreshAction]. */
    val refresh: Action get() = actionRunCallback<RefreshAction>(actionParametersOf())
}
