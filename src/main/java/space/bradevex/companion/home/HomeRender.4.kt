package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import org.json.JSONObject

/**
 * Draws one resolved [Source] into a home-screen widget, built from Glance
 * composables (columns, rows, text and tappable pills).
 */
internal object HomeRender {
    /**
     * World Clock — the object's `zones` (at most four, only those naming a zone),
     * laid out by the widget's size.
     *
     * A compact widget shows the first place alone: its name, the time and the date
     * beneath. A wider one shows a header and the first two places side by side; a
     * tall one lists every place under the header, split by dividers.
     */
    @Composable
    private fun WorldClock(scope: ColumnScope, source: Source, view: JSONObject) {
        val ui = LocalUi.current
        val config = view.optJSONObject("config")
        // The cap of four applies before the filter, so entries past the fourth are never shown,
        // even when earlier ones name no zone.
        val zones = config?.optJSONArray("zones").objects(4)
            .filter { it.s("zone") != null }
        // The message replaces the whole face, so nothing else is drawn when no entry names a
        // zone.
        if (zones.isEmpty()) {
            Empty(
                scope,
                source,
                view,
                "Add some places to this clock in Bradevex.",
            )
            return
        }
        if (ui.small) {
            // Compact: the place's label (or the city part of the zone id), its time
            // and, under the time, the weekday and date.
            val first = zones.first()
            // With no label, the city part of the zone id is used: "America/New_York" gives "New
            // York".
            T(first.s("label")
                ?: first.optString("zone").substringAfterLast('/').replace('_', ' '),
                size = 12.sp, color = ui.muted)
            Clock(first.optString("zone"), 28.sp)
            // Both patterns are the same, so the date line reads the same whether or not 12-hour
            // time is in use.
            Clock(first.optString("zone"), 11.sp, format = "EEE d MMM", format12 = "EEE d MMM",
                color = ui.muted, emphasis = false)
        } else {
            Header(title(source, view))
            if (!ui.tall) {
                // Not tall: the first two places side by side.
                Row(modifier = GlanceModifier.fillMaxWidth()) {
                    // Only the tall layout shows the third and fourth places.
                    worldClockZones(zones.take(2), ui)
                }
            } else {
                // Tall: the places stacked as a divided list.
                zones.forEachIndexed { index, zone ->
                    if (index > 0) Divider()
                    Row(
                        modifier = GlanceModifier.fillMaxWidth().padding(vertical = 5.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) { worldClockZone(zone, ui) }
                }
            }
        }
    }

    /**
     * Day Time — a time face centred in the widget. The config's `hour12` and
     * `seconds` flags pick the time pattern.
     */
    @Composable
    private fun DayTime(scope: ColumnScope, source: Source, view: JSONObject) {
        val ui = LocalUi.current
        // An empty object stands in for a missing config, so both flags default to false and the
        // face shows "HH:mm".
        val config = view.optJSONObject("config") ?: JSONObject()
        val use12h = config.optBoolean("hour12", false)
        val seconds = config.optBoolean("seconds", false)
        val pattern = when {
            use12h && seconds -> "h:mm:ss a"
            use12h -> "h:mm a"
            seconds -> "HH:mm:ss"
            else -> "HH:mm"
        }
        Column(
            modifier = GlanceModifier.fillMaxSize(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) { dayTimeFace(config, ui, pattern) }
    }

    /**
     * Note — a pinned note. The user's `text` is shown as written, under the
     * author's optional `title`. An empty note explains itself rather than showing
     * a blank pane.
     */
    @Composable
    private fun Note(scope: ColumnScope, source: Source, view: JSONObject) {
        val ui = LocalUi.current
        val config = view.optJSONObject("config") ?: JSONObject()
        val text = config.s("text")
        if (text == null) {
            Empty(
                scope,
                source,
                view,
                "This note is empty.",
            )
            return
        }
        val heading = config.s("title")
        // The custom title replaces the widget header, so the note never shows both.
        if (heading != null) {
            // The author titled the note — that title heads it.
            T(
                heading,
                size = 15.sp,
                emphasis = true
            )
            Gap(4.dp)
        } else {
            // No author title → the widget's header names the tile.
            Header(title(source, view))
        }
        T(text, size = 13.sp, max = 12)
    }

    /**
     * Variable — one value shown large, with an optional prefix/suffix and custom
     * label. Booleans read "Yes"/"No"; a blank value shows a dash.
     */
    @Composable
    private fun Variable(scope: ColumnScope, source: Source, view: JSONObject) {
        val ui = LocalUi.current
        val config = view.optJSONObject("config") ?: JSONObject()
        if (config.s("name") == null) {
            Empty(
                scope,
                source,
                view,
                "Pick a variable for this widget in Bradevex.",
            )
            return
        }
        // A null value becomes an empty string, which later shows as a dash.
        val value = when (val v = Kit.plain(view.opt("value"))) {
            null -> ""
            is Boolean -> if (v) "Yes" else "No"
            else -> Kit.str(v)
        }
        // The widget's own title wins; else the custom label, else "Variable".
        val variableLabel = config.s("label")
        Header(
            title = source.title.ifBlank { variableLabel ?: "Variable" }
        )
        // When the widget has its own title, the custom label tops the figure in capitals.
        if (source.title.isNotBlank() && variableLabel != null) {
            T(
                variableLabel.uppercase(),
                size = 10.sp,
                color = ui.muted,
                emphasis = true
            )
        }
        // A blank value shows only the dash, with no prefix or suffix. Otherwise the absent parts
        // drop out, so prefix "$", value "12" and suffix " kg" give "$12 kg".
        val number = if (value.isBlank()) "–" else
            listOfNotNull(
                config.s("prefix"),
                value,
                config.s("suffix")
            ).joinToString("")
        // Any style other than exactly "small", including none, gets the large figure.
        if (config.optString("style") == "small") {
            // The compact style: a smaller figure.
            T(
                number,
                size = 14.sp,
                mono = true,
                max = 4
            )
        } else {
            T(
                number,
                size = if (ui.small) 24.sp else 32.sp,
                emphasis = true,
                max = 2
            )
        }
    }

    /**
     * Press Button — fire one button from the home screen. A missing automation or a
     * button that is off or deleted shows a message instead. The pill's label is the
     * config's `label`, else the button's own, else "Press".
     */
    @Composable
    private fun PressButton(scope: ColumnScope, source: Source, view: JSONObject) {
        val ui = LocalUi.current
        val config = view.optJSONObject("config") ?: JSONObject()
        // This check comes before the button lookup, so an unconfigured widget asks for a pick
        // rather than reporting a deleted button.
        if (config.s("automation") == null) {
            Empty(
                scope,
                source,
                view,
                "Pick a button for this widget in Bradevex.",
            )
            return
        }
        val button = view.optJSONObject("button")
        if (button == null) {
            Empty(
                scope,
                source,
                view,
                "This button is off, or was deleted.",
            )
            return
        }
        val label = config.s("label")
            ?: button.s("label")
            ?: "Press"
        Header(title = source.title.ifBlank { label })
        config.s("caption")?.let { caption ->
            T(
                caption,
                modifier = GlanceModifier.padding(bottom = 6.dp),
                size = 13.sp,
                color = ui.muted,
                max = 2
            )
        }
        // The spacer takes the free space below the header/caption, so the pill
        // sits at the bottom.
        Spacer(modifier = with(scope) { GlanceModifier.defaultWeight() })
        // The large pill is used only when the style is exactly "big".
        KitRender.PressPill(button, label, big = config.optString("style") == "big")
    }
}
