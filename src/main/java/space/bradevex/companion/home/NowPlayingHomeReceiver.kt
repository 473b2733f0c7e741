package space.bradevex.companion.home

import androidx.glance.appwidget.GlanceAppWidget

/** Receiver for the now-playing widget. */
class NowPlayingHomeReceiver : HomeReceiver() {
    /**
     * Created once per receiver instance, so every receiver renders the NOWPLAYING kind.
     */
    override val glanceAppWidget: GlanceAppWidget = NowPlayingHomeWidget()
}
