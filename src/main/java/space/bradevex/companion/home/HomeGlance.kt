package space.bradevex.companion.home

import android.content.Context
import androidx.compose.runtime.remember
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.currentState

/**
 * The home widget of one [Kind]: draws [HomeContent] for the instance's [HomeModel], and loads
 * the model again whenever [HomeWidgets] bumps [REV] in the instance's state.
 */
open class HomeGlance(private val kind: Kind) : GlanceAppWidget() {
    // Ui reads LocalSize: the exact size the host gives the instance.
    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
        provideContent {
            val rev = currentState(REV)
            val model = remember(rev) { HomeModel.load(context, appWidgetId, kind) }
            HomeContent(model)
        }
    }

    companion object {
        /** The instance's redraw revision, written by [HomeWidgets.redraw]. */
        val REV = longPreferencesKey("rev")
    }
}
