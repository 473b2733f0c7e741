package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.size
import org.json.JSONObject
import java.text.DateFormat
import kotlin.math.roundToInt

object HomeRender {

    @Composable
    private fun ColumnScope.Discord(source: Source, data: JSONObject) {
        val ui = LocalUi.current
        val profile = data.optJSONObject("profile") ?: JSONObject()
        // The name falls back from display_name to handle, then to "You".
        val handle = profile.s("display_name")
            ?: profile.s("handle")
            ?: "You"
        val status = Live.status(data)
        val custom = Live.customStatus(data)
        val acts = Live.activities(data)
        // Tall widgets fit one activity row per 54dp of height beyond the header, up to four.
        val allowed = if (ui.tall) ((ui.size.height.value - 90) / 54).toInt().coerceIn(1, 4) else 1
        // Example: a tall widget 200dp high fits (200 - 90) / 54 = 2 activity rows.
        val show = acts.take(allowed)

        // Identity row: avatar with status dot, name and status line.
        val avatar = if (ui.small) 40.dp else 52.dp
        Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Box(contentAlignment = Alignment.BottomEnd) {
                DiscordChrome.Avatar(profile, avatar)
                Box(GlanceModifier.size(12.dp).background(Kit.rgb(DiscordChrome.status(status))).cornerRadius(20.dp)) {}
            }
            Gap(10.dp)
            Column {
                T(handle, bold = true, size = if (ui.small) 14.sp else 16.sp, color = ui.fg, maxLines = 1)
                Live.dot(status)
                when {
                    // A custom status with text replaces the status label, with 💬 used when it has
                    // no emoji. Small widgets without one show nothing here.
                    custom?.text != null -> T("${custom.emoji ?: "💬"} ${custom.text}", size = 12.sp, color = ui.muted, maxLines = 1)
                    !ui.small -> T(Live.label(status), size = 12.sp, color = ui.muted)
                    else -> Unit
                }
            }
        }

        // Small widgets return here, so they never reach the activity list or the empty-state text
        // below.
        if (ui.small) {
            // Small widgets show only the first activity.
            acts.firstOrNull()?.let { a ->
                Gap(4.dp)
                T(Live.verb(a.type) + " " + a.name, size = 11.sp, color = ui.muted, maxLines = 2)
            }
            return
        }

        // Medium widgets with no activity show nothing under the identity row. Only tall ones
        // explain why.
        if (show.isEmpty()) {
            if (ui.tall) {
                Gap(10.dp)
                T(if (status == "offline") "Not on Discord right now" else "Not doing anything on Discord", size = 12.sp, color = ui.muted)
            }
            return
        }

        for (activity in show) {
            Gap(8.dp)
            Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                DiscordChrome.Avatar(activity, if (ui.tall) 46.dp else 32.dp, cornerRadius = 6.dp)
                Gap(8.dp)
                Column {
                    T(Live.verb(activity.type), size = 11.sp, color = ui.muted)
                    T(activity.name, bold = true, size = 13.sp, color = ui.fg, maxLines = 1)
                    activity.detail?.let { T(it, size = 11.sp, color = ui.muted, maxLines = 1) }
                    activity.state?.let { T(it, size = 11.sp, color = ui.muted, maxLines = 1) }
                }
            }
        }
    }

    // WMO has no night codes, so clear skies get a moon at night.
    private fun wmo(code: Int, day: Boolean): Pair<String, String> {
        // Unknown codes fall back to a dash label and a cloud.
        val e = WMO[code] ?: ("—" to "☁️")
        if (!day && code <= 1) return e.first to "🌙"
        return e
    }

    @Composable
    private fun ColumnScope.Weather(source: Source, data: JSONObject) {
        val ui = LocalUi.current
        // A missing location and a missing forecast get separate empty messages, so the user can
        // tell which one to fix.
        val loc = data.optJSONObject("location") ?: return Empty(source, data, "Set your location in Bradevex's widget settings.")
        val f = data.optJSONObject("forecast") ?: return Empty(source, data, "Couldn't get the forecast right now.")
        val (label, emoji) = wmo(f.optInt("code"), f.optBoolean("day", true))
        val unit = f.optString("unit", "°C").take(1).let { "°" }
        val temp = "${f.optDouble("temp").roundToInt()}$unit"
        val city = loc.s("label") ?: "Weather"

        if (ui.small) {
            // Small widgets: location, emoji and temperature, condition.
            T(city, size = 11.sp, color = ui.muted)
            Row(verticalAlignment = Alignment.CenterVertically) {
                T(emoji, size = 26.sp)
                Gap(6.dp)
                T(temp, bold = true, size = 26.sp)
            }
            T(label, size = 11.sp, color = ui.muted)
            return
        }

        Header(title(source, data), city)
        Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column { T(emoji, size = 34.sp); T(temp, bold = true, size = 40.sp, color = ui.fg) }
            Spacer(GlanceModifier.defaultWeight())
            Column(horizontalAlignment = Alignment.End) {
                T(label, bold = true, size = 13.sp, color = ui.fg)
                T(f.optDouble("feels").roundToInt().let { "Feels $it$unit" }, size = 11.sp, color = ui.muted)
                T("Humidity ${f.optInt("humidity")}%", size = 11.sp, color = ui.muted)
                T("Wind ${f.optDouble("wind").roundToInt()}m/s", size = 11.sp, color = ui.muted)
            }
        }
        if (ui.tall) {
            Gap(10.dp)
            Row(GlanceModifier.fillMaxWidth()) {
                listOf("now" to f.optJSONArray("hourly"), "tomorrow" to f.optJSONArray("daily")).forEachIndexed { i, (which, arr) ->
                    val o = arr?.optJSONObject(if (which == "now") 1 else 0)
                    if (o != null) {
                        if (i > 0) Spacer(GlanceModifier.defaultWeight())
                        val (_, e) = wmo(o.optInt("code"), f.optBoolean("day", true))
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            T(which, size = 10.sp, color = ui.muted); T(e, size = 18.sp)
                            T(o.optDouble("temp").roundToInt().let { "$it°" }, bold = true, size = 12.sp, color = ui.fg)
                        }
                    }
                }
            }
        }
    }

    @Composable
    private fun ColumnScope.Countdown(source: Source, data: JSONObject) {
        val ui = LocalUi.current
        val cfg = data.optJSONObject("config") ?: JSONObject()
        // A bare yyyy-MM-dd value gets T00:00:00 appended so it counts down to midnight of that
        // day. Any other string goes to Kit.parseIso unchanged, and a missing or unparseable value
        // shows the empty message.
        val at = cfg.s("at")
            ?.let { if (Regex("^\\d{4}-\\d{2}-\\d{2}$").matches(it)) "${it}T00:00:00" else it }
        val date = at?.let { Kit.parseIso(it) }
        // The title comes from config, then the source title if it isn't blank, then "Countdown".
        val title = cfg.s("title") ?: source.title.ifBlank { "Countdown" }
        val emoji = cfg.s("emoji")
        if (date == null) return Empty(source, data, "Pick a date for this countdown in Bradevex.")

        // Zero or negative means the moment has passed, and the widget shows "Now" instead of a
        // count.
        val ms = date.time - System.currentTimeMillis()
        val big: String
        val unit: String
        when {
            ms <= 0 -> { big = "Now"; unit = "it's here!" }
            // Under an hour shows whole minutes, truncated, so 3,599,999 ms shows 59.
            ms < 3_600_000 -> { big = "${ms / 60_000}"; unit = "minutes" }
            // For example, 5,400,000 ms shows "1h 30m".
            ms < 86_400_000 -> { big = "${ms / 3_600_000}h ${(ms % 3_600_000) / 60_000}m"; unit = "to go" }
            else -> { val d = ms / 86_400_000; big = "$d"; unit = if (d == 1L) "day" else "days" }
        }

        Header(title(source, data))
        Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            if (emoji != null) { T(emoji, size = 34.sp); Gap(10.dp) }
            Column {
                T(title, bold = true, size = 14.sp, color = ui.fg, maxLines = 1)
                T(big, bold = true, size = 30.sp, color = ui.fg)
                T(unit, size = 12.sp, color = ui.muted)
            }
        }
        if (!ui.small) {
            // The date is formatted in the device's default locale and time zone.
            val df = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.SHORT)
            T(df.format(date), size = 11.sp, color = ui.muted, modifier = GlanceModifier.padding(top = 4.dp))
        }
    }

}
