package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import org.json.JSONObject

/**
 * The Glance composables that draw each home widget card.
 */
object HomeRender {

    // region per-widget bodies

    @Composable
    private fun Chess(scope: ColumnScope, src: Source, d: JSONObject) {
        with(scope) {
            // When this returns true, the body stops before any data is read.
            if (problemShown(scope, src, d)) return
            val cardUi = LocalUi.current
            // At most six ratings are ever drawn: one row of three, and a second row of three on
            // tall cards.
            val ratings = objects(d.optJSONArray("ratings"), 6)
            if (ratings.isEmpty()) return Empty(scope, src, d, "No ratings yet.")
            // "puzzle" and "puzzles" share an icon; any other mode falls back to the pawn.
            val ico = mapOf("bullet" to "⚡", "blitz" to "🔥", "rapid" to "⏱️", "classical" to "🐢", "daily" to "☀️", "puzzle" to "🧩", "puzzles" to "🧩")
            if (cardUi.small) {
                // The list is known to be non-empty here, so maxBy cannot throw; on a tie the
                // first entry wins, and a missing rating counts as 0.
                val best = ratings.maxBy { it.optInt("rating") }
                val mode = best.optString("mode")
                T("${ico[mode] ?: "♟️"} ${mode.replaceFirstChar { it.uppercase() }}", size = 11.sp, color = cardUi.muted)
                T(best.optInt("rating").toString(), size = 28.sp, bold = true)
                T(d.optJSONObject("config")?.s("username").orEmpty(), size = 11.sp, color = cardUi.muted)
                return
            }
            Header(title(src, d), d.optJSONObject("config")?.s("username"))
            Row(GlanceModifier.fillMaxWidth()) {
                for ((i, r) in ratings.take(3).withIndex()) {
                    if (i > 0) Gap(6.dp)
                    // Mode names are cut to 8 characters so three stats can share one row.
                    Stat("${ico[r.optString("mode")] ?: "♟️"} ${r.optString("mode").replaceFirstChar { it.uppercase() }.take(8)}", r.optInt("rating").toString(), color = cardUi.bull, modifier = GlanceModifier.defaultWeight())
                }
            }
            if (cardUi.tall && ratings.size > 3) {
                Gap(8.dp)
                Row(GlanceModifier.fillMaxWidth()) {
                    for ((i, r) in ratings.drop(3).take(3).withIndex()) {
                        if (i > 0) Gap(6.dp)
                        Stat("${ico[r.optString("mode")] ?: "♟️"} ${r.optString("mode").replaceFirstChar { it.uppercase() }.take(8)}", r.optInt("rating").toString(), color = cardUi.bull, modifier = GlanceModifier.defaultWeight())
                    }
                }
            }
        }
    }

    @Composable
    private fun Steam(scope: ColumnScope, src: Source, d: JSONObject) {
        with(scope) {
            if (problemShown(scope, src, d)) return
            val cardUi = LocalUi.current
            val ig = d.optJSONObject("in_game")?.s("name")
            val state = d.optString("state")
            val stateCol = when {
                // Being in a game outranks the online state, so its colour and text win even when
                // the state reads "online".
                ig != null -> Col(Color(0xFFA3CF06), Color(0xFF5C7E10), null)
                state == "online" -> Col(Color(0xFF57CBDE), Color(0xFF1A8BA0), null)
                else -> cardUi.muted
            }
            // Markup in the state text is stripped to plain words.
            val stateText = when {
                ig != null -> "Playing $ig"
                else -> d.s("state_text")?.replace(Regex("<[^>]+>"), " ")?.trim()
                    ?: state.replaceFirstChar { it.uppercase() }
            }
            Header(title(src, d))
            Row(GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(GlanceModifier.defaultWeight()) {
                    T(d.s("name").orEmpty(), size = 14.sp, bold = true, maxLines = 1)
                    T(stateText, size = 11.sp, color = stateCol, maxLines = 1)
                }
            }
        }
    }

    @Composable
    private fun Anilist(scope: ColumnScope, src: Source, d: JSONObject) {
        with(scope) {
            if (problemShown(scope, src, d)) return
            val cardUi = LocalUi.current
            val entries = objects(d.optJSONArray("entries"), 4)
            if (entries.isEmpty()) return Empty(scope, src, d, "Not watching anything right now.")
            Header(title(src, d))
            // Tall cards list up to three entries; other sizes show only the first.
            for ((i, e) in entries.take(if (cardUi.tall) 3 else 1).withIndex()) {
                if (i > 0) Gap(6.dp)
                Row(
                    GlanceModifier.fillMaxWidth().then(cardUi.open(e.s("url"))),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val ep = e.optInt("progress"); val eps = e.optInt("episodes")
                    Column(GlanceModifier.defaultWeight()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            T(e.s("title").orEmpty(), size = 12.sp, bold = true, maxLines = 1, modifier = GlanceModifier.defaultWeight())
                            if (eps > 0) T("$ep/$eps", size = 10.sp, color = cardUi.muted)
                        }
                        Gap(3.dp)
                        // An episode count of 0 means no total is known, which draws an empty bar
                        // and avoids dividing by zero; 6 of 12 fills half.
                        ProgressBar(if (eps > 0) ep.toFloat() / eps else 0f, color = cardUi.ok, modifier = GlanceModifier.fillMaxWidth().height(4.dp))
                    }
                }
            }
        }
    }

}
