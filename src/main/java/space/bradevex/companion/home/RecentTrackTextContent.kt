/*
 * Stacks a recently-played track's title, bold at 13 sp, over its artist in muted 11 sp; optString
 * turns a missing key into an empty string instead of a null.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.layout.ColumnScope
import org.json.JSONObject

/** Title and artist column of a recently-played row. */
internal class RecentTrackTextContent(private val t: JSONObject,
                              private val ui: Ui) {
    @Composable operator fun invoke(column: ColumnScope) {
        T(t.optString("track_name"), null, 13.sp, bold = true)
        T(t.optString("artist_name"), null, 11.sp, ui.muted)
    }
}
