/*
 * Binds the HomeReceiver base to a CustomHomeWidget instance as its Glance widget.
 */
package space.bradevex.companion.home

import androidx.glance.appwidget.GlanceAppWidget

/** The home custom widget. */
class CustomHomeReceiver : HomeReceiver() {
    override val glanceAppWidget: GlanceAppWidget = CustomHomeWidget()
}
