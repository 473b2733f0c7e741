package space.bradevex.companion.home

import android.appwidget.AppWidgetManager
import android.content.Context
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/** Base of the four home widget receivers: keeps the periodic refresh armed and the store tidy. */
abstract class HomeReceiver : GlanceAppWidgetReceiver() {
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        HomeWork.schedule(context)
        HomeRefresh.launch(context)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        super.onDeleted(context, appWidgetIds)
        HomeStore.forget(context, appWidgetIds)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        // Disabled for this kind only: other kinds may still be placed.
        if (!HomeWidgets.any(context)) HomeWork.cancel(context)
    }
}
