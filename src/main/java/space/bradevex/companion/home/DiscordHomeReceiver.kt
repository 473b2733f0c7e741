/*
 * Binds the HomeReceiver base to a DiscordHomeWidget instance as its Glance widget.
 */
package space.bradevex.companion.home

import androidx.glance.appwidget.GlanceAppWidget

/** The home Discord widget. */
class DiscordHomeReceiver : HomeReceiver() {
    override val glanceAppWidget: GlanceAppWidget = DiscordHomeWidget()
}
