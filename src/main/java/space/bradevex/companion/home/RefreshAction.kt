package space.bradevex.companion.home

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.action.ActionCallback

/** Tapping the home widget refreshes the widget's source, or passes null when it has none. */
class RefreshAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        val id = GlanceAppWidgetManager(context).getAppWidgetId(glanceId)
        // A widget without a source gives a null key, so soon receives null, not an empty set.
        val key = HomeModel.load(context, id, HomeWidgets.kindOf(context, id)).source?.key
        HomeWork.soon(context, key?.let { setOf(it) })
    }
}
