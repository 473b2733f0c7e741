package space.bradevex.companion.home

import androidx.glance.appwidget.GlanceAppWidget

/** Receiver for the Bradevex Home widget; hosts a [BradevexHomeWidget]. */
class BradevexHomeReceiver : HomeReceiver() {
    /**
     * This receiver serves the shared Kind.ANY glance for every layout.
     */
    override val glanceAppWidget: GlanceAppWidget = BradevexHomeWidget()
}
