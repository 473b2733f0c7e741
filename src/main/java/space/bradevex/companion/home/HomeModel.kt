package space.bradevex.companion.home

import android.content.Context
import space.bradevex.companion.Prefs

/**
 * Everything a home widget needs to render, resolved once from [HomeStore].
 */
class HomeModel(
    val appWidgetId: Int,
    val kind: Kind,
    /** The widget's configured source, or the default for its [kind]; `null` if there is neither. */
    val source: Source?,
    val style: Style,
    /** The cached entry for [source]; `null` when there is no source or nothing is cached. */
    val entry: Entry?,
    val signedIn: Boolean,
    /** Whether the widget is drawn as a preview. */
    val preview: Boolean = false,
) {
    companion object {
        /**
         * The source a widget shows when none is configured: `nowplaying` for the player
         * widget, `discord` for the badge, none for the other kinds.
         */
        fun default(kind: Kind): Source? = when (kind) {
            Kind.NOWPLAYING -> Source("nowplaying")
            Kind.DISCORD -> Source("discord")
            else -> null
        }

        /** The widget's configured source, falling back to the default for its [kind]. */
        fun sourceFor(context: Context, appWidgetId: Int, kind: Kind): Source? {
            val stored = HomeStore.config(context, appWidgetId)
            // A stored config without a source still falls back to the default for its kind.
            return stored?.source ?: default(kind)
        }

        /** Resolve a widget's source + style + its cached entry from the store. */
        fun load(context: Context, appWidgetId: Int, kind: Kind): HomeModel {
            // Read the config once so source and style come from the same stored record.
            val config = HomeStore.config(context, appWidgetId)
            val source = config?.source ?: default(kind)
            val style = config?.style ?: Style()
            // The entry is looked up by the source's key, so widgets sharing a source share one
            // cached entry; with no source the store is never queried.
            val entry = source?.let { HomeStore.entry(context, it.key) }
            // Always builds a non-preview model.
            return HomeModel(appWidgetId, kind, source, style, entry, Prefs(context).signedIn)
        }
    }
}
