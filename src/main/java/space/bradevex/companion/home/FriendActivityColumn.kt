/*
 * Stacks a friend's bold name over one muted activity line chosen by the fallback chain below.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.glance.layout.ColumnScope

import org.json.JSONObject

internal class FriendActivityColumn(private val f: JSONObject, private val ui: Ui) {
        @Composable
        operator fun invoke(scope: ColumnScope) {
            T(
                f.optString("name"),
                fontSize = 13.sp,
                bold = true
            )
            // With media titled Song the line reads ♪ Song; with no media title, the first
            // presence activity gives Live.verb of its type plus its name; with neither, the
            // status, defaulting to offline, goes through Live.statusText.
            val media = f.optJSONObject("media")
            // Playing media first, then the first presence activity, then the plain status.
            val line = media?.let { HomeRender.s(it, "title") }?.let { "♪ $it" }
                ?: Live.activities(JSONObject().put("presence", f.optJSONObject("presence"))).firstOrNull()
                    ?.let { "${Live.verb(it.type)} ${it.name}" }
                ?: Live.statusText(HomeRender.s(f, "status") ?: "offline")
            T(line, fontSize = 11.sp, color = ui.muted)
        }
    }
