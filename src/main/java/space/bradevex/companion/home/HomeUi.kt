package space.bradevex.companion.home

import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.util.TypedValue
import android.view.Gravity
import android.widget.RemoteViews
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.ColorFilter
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.action.Action
import androidx.glance.action.clickable
import androidx.glance.appwidget.AndroidRemoteViews
import androidx.glance.appwidget.LinearProgressIndicator
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.appWidgetBackground
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.layout.wrapContentSize
import androidx.glance.text.FontFamily
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextAlign
import androidx.glance.text.TextStyle
import java.util.Date
import kotlin.ranges.coerceIn
import kotlin.text.isNullOrBlank
import space.bradevex.companion.R

/** The widget's [Ui], provided by [HomeContent]. */
val LocalUi = staticCompositionLocalOf<Ui> { error("no Ui") }

@Composable
fun HomeContent(m: HomeModel) {
    val context = LocalContext.current
    val size = LocalSize.current
    // A fresh Ui is built on every composition from the current context, model and size, so every
    // helper below sees the same look, theme and size.
    val ui = Ui(context, m, size)

    // Every helper below reads LocalUi.current, so they only work inside this provider. Outside
    // it, the default throws "no Ui".
    CompositionLocalProvider(LocalUi provides ui) {
        Box(
            modifier = background(ui).then(ui.tap(tapFor(ui))),
            contentAlignment = Alignment.TopStart,
        ) {
            SheenAndBody(ui)()
        }
    }
}

/** The widget surface: nothing extra for [Look.CLEAR], else a rounded fill at the style's opacity. */
private fun background(ui: Ui): GlanceModifier {
    var mod = GlanceModifier.fillMaxSize().appWidgetBackground()
    if (ui.look == Look.CLEAR) return mod
    val dark = Color(if (ui.look == Look.GLASS) 0xFF16121F else 0xFF17141F)
    val light = Color(if (ui.look == Look.GLASS) 0xFFFFFFFF else 0xFFF7F5FB)
    // Opacity is a percentage, clamped first. For example, 75 gives alpha 0.75 and 130 gives 1.0.
    // The dark and light fills share the same alpha.
    val alpha = ui.m.style.opacity.coerceIn(0, 100) / 100f
    val shade = Col(
        dark.copy(alpha = alpha),
        light.copy(alpha = alpha),
    )
    mod = if (Build.VERSION.SDK_INT >= 31) {
        mod.background(ui.cp(shade)).cornerRadius(R.dimen.home_radius)
    } else {
        // Before API 31 the rounding comes from a tinted drawable.
        val shape = Icon.createWithResource(ui.context, R.drawable.home_bg_fill)
            .setTint(ui.now(shade)).setTintMode(PorterDuff.Mode.SRC_IN)
        mod.background(ImageProvider(shape))
    }
    return mod
}

/** What tapping anywhere on the widget does, by what it currently shows. */
private fun tapFor(ui: Ui): Action {
    val m = ui.m
    val e = m.entry
    // The branches follow the same order as Body, so a tap matches the message on screen: signed
    // out, then no source or removed, then loading or failed, then content.
    return when {
        !m.signedIn || e?.problem == "signed_out" -> ui.openApp
        m.source == null || e?.problem == "removed" -> ui.configure
        e?.data == null ->
            if (e == null) ui.openApp else ui.refresh
        else -> {
            // By this point source and data are non-null because the earlier branches caught them.
            // With no link, the tap opens the app.
            val link = HomeRender.link(m.source, e.data)
            if (link != null)
                actionStartActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            else ui.openApp
        }
    }
}

/**
 * The widget's content, or a message while signed out, unconfigured, loading
 * or failing.
 */
@Composable
fun ColumnScope.Body(ui: Ui) {
    val m = ui.m
    val e = m.entry
    when {
        !m.signedIn || e?.problem == "signed_out" ->
            Message("Sign in to Bradevex", "Open the app to sign in.")
        m.source == null -> Message(
            "Pick a widget",
            if (m.kind == Kind.CUSTOM) "Tap to choose one of your custom widgets."
            else "Tap to choose what this shows.",
        )
        e?.problem == "removed" -> Message("This widget was removed", "Tap to pick another.")
        e == null -> {
            Header(HomeRender.title(m.source, null))
            Text(
                "Loading…",
                style = TextStyle(color = ui.cp(ui.muted), fontSize = 13.sp),
            )
        }
        e.data == null -> {
            Header(HomeRender.title(m.source, null))
            Message("Couldn't load this", "Check your connection. Tap to try again.")
        }
        else -> {
            // The weight lets the rendered content take the leftover height, which keeps the
            // "Updated" line at the bottom.
            Column(modifier = GlanceModifier.defaultWeight().fillMaxWidth()) {
                HomeRender.Render(this, m.source, e.data)
            }
            // When offline or over 40 minutes old, show when the data was
            // fetched; tapping it refreshes.
            val age = System.currentTimeMillis() - e.at
            // 40 * 60_000 is 2,400,000 ms. The age comes from wall-clock time, so if the clock is
            // set back the age goes negative and the line shows only when offline.
            if (e.problem == "offline" || age > 40 * 60_000) {
                T(
                    "Updated ${Kit.ago(Date(e.at))}",
                    ui.tap(ui.refresh).padding(top = 2.dp),
                    10.sp,
                    ui.muted,
                )
            }
        }
    }
}

/** A title over a line of up to three rows, centered vertically. */
@Composable
private fun Message(title: String, text: String) {
    Column(modifier = GlanceModifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            MessageTitleRow(title)(this)
        }
        Spacer(GlanceModifier.height(4.dp))
        T(text, size = 12.sp, color = LocalUi.current.muted, max = 3)
    }
}

/**
 * The widget title bar: an uppercase label, an optional [aside] link to
 * [asideLink], and the refresh button at the far edge.
 */
@Composable
fun Header(title: String, aside: String? = null, asideLink: String? = null, forceFull: Boolean = false) {
    val ui = LocalUi.current
    // Small widgets skip the header unless [forceFull].
    if (ui.small && !forceFull) return
    Row(
        modifier = GlanceModifier.fillMaxWidth().padding(bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight pushes the aside and the refresh icon to the far edge. uppercase() uses the
        // invariant locale, so the label does not change with the device language.
        T(title.uppercase(), GlanceModifier.defaultWeight(), 10.sp, ui.muted, bold = true)
        if (!aside.isNullOrBlank()) {
            T(aside, ui.open(asideLink).padding(start = 6.dp), 11.sp, ui.muted)
        }
        // Hidden in Preview.
        if (!ui.m.preview) Image(
            provider = ImageProvider(R.drawable.home_refresh),
            contentDescription = "Refresh",
            colorFilter = ColorFilter.tint(ui.cp(ui.muted)),
            modifier = GlanceModifier.size(22.dp).padding(start = 6.dp, top = 2.dp, bottom = 2.dp)
                .clickable(ui.refresh),
        )
    }
}

/** Text in the widget's style; in clear mode drawn through a themed RemoteViews layout. */
@Composable
fun T(
    text: String,
    modifier: GlanceModifier? = GlanceModifier,
    size: TextUnit = 14.sp,
    color: Col? = null,
    bold: Boolean = false,
    medium: Boolean = false,
    max: Int = 1,
    align: TextAlign = TextAlign.Start,
    // The other names the renderers pass these under.
    fontSize: TextUnit = size,
    maxLines: Int = max,
    textAlign: TextAlign = align,
    textColor: Col? = color,
    center: Boolean = false,
    alignEnd: Boolean = false,
    emphasis: Boolean = false,
    mono: Boolean = false,
) {
    val ui = LocalUi.current
    val color = textColor ?: ui.fg
    val modifier = modifier ?: GlanceModifier
    val size = fontSize; val max = maxLines; val bold = bold || emphasis
    val align = if (center) TextAlign.Center else if (alignEnd) TextAlign.End else textAlign
    // Outside clear mode, plain Glance Text is used. Everything below applies only to clear mode.
    if (!ui.clear) {
        Text(text, modifier = modifier, style = TextStyle(
            color = ui.cp(color), fontSize = size,
            fontWeight = if (bold) FontWeight.Bold else if (medium) FontWeight.Medium else FontWeight.Normal,
            textAlign = align, fontFamily = if (mono) FontFamily.Monospace else null,
        ), maxLines = max)
        return
    }
    // Clear mode: a per-theme layout holds the text; size, color, line count
    // and gravity are set on its RemoteViews.
    val theme = ui.theme
    // Clear mode has no medium-weight layout, so medium text is drawn with the bold layout.
    val boldLayout = bold || medium
    // This `when` is exhaustive over Theme. Adding a theme needs a layout here and in shadowed.
    val layout = when (theme) {
        Theme.AUTO -> if (boldLayout) R.layout.home_text_auto_bold else R.layout.home_text_auto
        Theme.DARK -> if (boldLayout) R.layout.home_text_dark_bold else R.layout.home_text_dark
        Theme.LIGHT -> if (boldLayout) R.layout.home_text_light_bold else R.layout.home_text_light
    }
    val rv = RemoteViews(ui.context.packageName, layout)
    rv.setTextViewText(R.id.home_text, text)
    // The value is always applied as sp, whatever unit the TextUnit carries.
    rv.setTextViewTextSize(R.id.home_text, TypedValue.COMPLEX_UNIT_SP, size.value)
    color(ui, rv, R.id.home_text, color)
    rv.setInt(R.id.home_text, "setMaxLines", max)
    rv.setInt(
        R.id.home_text, "setGravity",
        Gravity.CENTER_VERTICAL or when (align) {
            TextAlign.Center -> Gravity.CENTER_HORIZONTAL
            TextAlign.End, TextAlign.Right -> Gravity.END
            else -> Gravity.START
        },
    )
    AndroidRemoteViews(rv, modifier = GlanceModifier.wrapContentSize().then(modifier))
}

/**
 * Sets a RemoteViews text color. In the AUTO theme on API 31+ both the light
 * and the dark color are handed over so the host follows night mode.
 */
fun color(ui: Ui, rv: RemoteViews, id: Int, c: Col) {
    if (ui.theme == Theme.AUTO && Build.VERSION.SDK_INT >= 31) {
        // This two-color setColorInt overload exists only from API 31. Below that, or outside
        // AUTO, a single color is fixed when the view is built.
        rv.setColorInt(id, "setTextColor", c.light.toArgb(), c.dark.toArgb())
    } else {
        rv.setTextColor(id, ui.now(c))
    }
}

/** Picks the clear-mode layout for the theme, or [plain] when not clear. */
private fun shadowed(ui: Ui, plain: Int, auto: Int, dark: Int, light: Int): Int =
    if (!ui.clear) plain else when (ui.theme) {
        Theme.AUTO -> auto
        Theme.DARK -> dark
        Theme.LIGHT -> light
    }

/**
 * A live clock in [size] for the zone [tz] (the device's when null), using
 * [f12] and [f24] as the 12- and 24-hour formats. [color] pins a color; null
 * follows the widget's foreground. [bold] false uses the thin layout.
 */
@Composable
fun Clock(
    tz: String?, size: TextUnit,
    modifier: GlanceModifier = GlanceModifier,
    f12: String = "h:mm", f24: String = "HH:mm",
    color: Col? = null,
    bold: Boolean = true,
) {
    val ui = LocalUi.current
    // With bold false, the thin clock layouts are used. Both families go through shadowed, so the
    // non-clear layout is only used outside clear mode.
    val layout = if (bold) shadowed(ui, R.layout.home_clock, R.layout.home_clock_auto, R.layout.home_clock_dark, R.layout.home_clock_light) else shadowed(ui, R.layout.home_clock_thin, R.layout.home_clock_thin_auto, R.layout.home_clock_thin_dark, R.layout.home_clock_thin_light)
    val rv = RemoteViews(ui.context.packageName, layout)
    // With a null tz, setTimeZone is never called, so TextClock keeps the device's zone.
    if (tz != null) rv.setString(R.id.home_clock, "setTimeZone", tz)
    // TextClock itself chooses between f12 and f24 from the device's 24-hour setting.
    rv.setCharSequence(R.id.home_clock, "setFormat12Hour", f12)
    rv.setCharSequence(R.id.home_clock, "setFormat24Hour", f24)
    rv.setTextViewTextSize(R.id.home_clock, TypedValue.COMPLEX_UNIT_SP, size.value)
    color(ui, rv, R.id.home_clock, color ?: ui.fg)
    val mod = GlanceModifier.wrapContentSize().then(modifier)
    AndroidRemoteViews(rv, modifier = mod)
}

/**
 * A live elapsed or countdown readout, ticking on the device. It defaults to
 * the widget's muted tone.
 */
@Composable
fun Timer(
    running: Boolean,
    base: Long? = null,
    countDownTo: Long? = null,
    size: TextUnit = 11.sp,
    col: Col? = null,
    modifier: GlanceModifier = GlanceModifier,
) {
    val ui = LocalUi.current
    val layout = shadowed(ui, R.layout.home_chrono, R.layout.home_chrono_auto, R.layout.home_chrono_dark, R.layout.home_chrono_light)
    val rv = RemoteViews(ui.context.packageName, layout)
    // Chronometer ticks against the elapsed clock, not the wall clock.
    val now = SystemClock.elapsedRealtime()
    if (countDownTo != null) {
        // countDownTo is a duration from now. For example, 90_000 sets the base 90 s ahead, and
        // the readout counts down from 01:30.
        rv.setChronometer(R.id.home_chrono, now + countDownTo, null, running)
        rv.setChronometerCountDown(R.id.home_chrono, true)
    } else {
        // base is time already elapsed. For example, 65_000 starts the readout at 01:05, and null
        // starts it at 00:00.
        rv.setChronometer(R.id.home_chrono, now - (base ?: 0L), null, running)
    }
    rv.setTextViewTextSize(R.id.home_chrono, TypedValue.COMPLEX_UNIT_SP, size.value)
    color(ui, rv, R.id.home_chrono, col ?: ui.muted)
    AndroidRemoteViews(rv, modifier = GlanceModifier.wrapContentSize().then(modifier))
}

/**
 * A circular picture (or, with [circle] false, a rounded square) loaded
 * through [HomeImages]. When it cannot be loaded the widget's chip shape
 * stands in.
 */
@Composable
fun Pic(url: String?, size: Dp, circle: Boolean = false, modifier: GlanceModifier = GlanceModifier, radius: Dp = 8.dp) {
    val ui = LocalUi.current
    // The bitmap is capped at 720px; the corner radius is given in dp on the
    // drawn frame, so rescale it to the bitmap's pixels.
    val px = ui.px(size).coerceAtMost(720)
    val bmp = HomeImages.bitmap(
        ui.context, url, px,
        if (circle) HomeImages.Shape.CIRCLE else HomeImages.Shape.ROUNDED,
        radius = ui.density * radius.value * px / ui.px(size),
    )
    // If the bitmap is null, a chip-colored shape at the same size takes its place, so the layout
    // does not shift.
    if (bmp != null) Image(
        ImageProvider(bmp), contentDescription = null,
        modifier = modifier.size(size), contentScale = ContentScale.Crop,
    ) else Image(
        shape(ui, if (circle) R.drawable.home_dot else R.drawable.home_round_box, ui.chip),
        contentDescription = null,
        modifier = modifier.size(size),
    )
}

/**
 * A wide picture [width] across at [aspect] width/height. When it cannot be
 * loaded the box is filled with the widget's chip shape so the layout keeps
 * its size.
 */
@Composable
fun WidePic(url: String?, width: Dp, aspect: Float, modifier: GlanceModifier = GlanceModifier, radius: Dp = 10.dp) {
    val ui = LocalUi.current
    // The bitmap is capped at 720px; the corner radius is rescaled from the
    // drawn frame to the bitmap's pixels.
    val px = ui.px(width).coerceAtMost(720)
    // The height follows from the aspect. For example, 200dp at 16/9 gives 112.5dp.
    val h = width / aspect
    // The aspect and radius are passed by position, after the shape.
    val bmp = HomeImages.bitmap(ui.context, url, px, HomeImages.Shape.NONE, aspect, ui.density * radius.value * px / ui.px(width))
    if (bmp != null) Image(
        ImageProvider(bmp), contentDescription = null,
        // The bitmap is already cut to the box's aspect, so it is fitted.
        modifier = modifier.width(width).height(h), contentScale = ContentScale.Fit,
    ) else Image(
        shape(ui, R.drawable.home_round_box, ui.chip),
        contentDescription = null, modifier = modifier.width(width).height(h),
    )
}

/** A shape drawable tinted for the current theme, usable as an ImageProvider. */
fun shape(ui: Ui, res: Int, c: Col): ImageProvider {
    // SRC_IN keeps the drawable's alpha outline and replaces its color with the theme color.
    val icon = Icon.createWithResource(ui.context, res).setTint(ui.now(c)).setTintMode(PorterDuff.Mode.SRC_IN)
    return ImageProvider(icon)
}

/** A filled circle in [color]. */
@Composable
fun Dot(color: Col, size: Dp = 8.dp, modifier: GlanceModifier = GlanceModifier) {
    val ui = LocalUi.current
    Image(ImageProvider(R.drawable.home_dot), contentDescription = null, modifier = modifier.size(size), colorFilter = ColorFilter.tint(ui.cp(color)))
}

/** A small label on a rounded chip. */
@Composable
fun Pill(text: String, col: Col? = null, modifier: GlanceModifier = GlanceModifier) {
    val ui = LocalUi.current
    Box(modifier = modifier.background(shape(ui, R.drawable.home_pill, ui.chip)).padding(horizontal = 8.dp, vertical = 2.dp)) {
        T(text, color = col ?: ui.fg, medium = true, size = 11.sp)
    }
}

/** A thin progress bar, accent on track. */
@Composable
fun Bar(pct: Float, col: Col? = null, modifier: GlanceModifier = GlanceModifier) {
    val ui = LocalUi.current
    LinearProgressIndicator(
        progress = pct.coerceIn(0f, 1f),
        modifier = modifier.fillMaxWidth().height(4.dp),
        color = ui.cp(col ?: ui.accent),
        backgroundColor = ui.cp(ui.track),
    )
}

/** A quiet hairline, for separating groups without a box. */
@Composable
fun Divider() {
    val ui = LocalUi.current
    Spacer(modifier = GlanceModifier.fillMaxWidth().height(1.dp).background(ui.cp(ui.line)))
}

@Composable fun Gap(h: Dp = 6.dp) { Spacer(modifier = GlanceModifier.height(h)) }
@Composable fun HGap(w: Dp = 8.dp) { Spacer(modifier = GlanceModifier.width(w)) }

/** Label over a big value: the KPI readout used by stat-led widgets. */
@Composable
fun Stat(label: String, value: String, modifier: GlanceModifier = GlanceModifier, size: TextUnit = 22.sp, color: Col? = null) {
    val ui = LocalUi.current
    Column(modifier = modifier) {
        // The label is uppercased with the invariant locale. The value keeps the caller's color,
        // or the foreground when color is null.
        T(label.uppercase(), size = 9.sp, bold = true, color = ui.muted)
        T(value, size = size, bold = true, color = color)
    }
}
