/*
 * Builds a profile row: an avatar from the avatar_url field of p with status st, then a weighted
 * column with the name and one or two status lines. Which status lines appear depends on ui.tall,
 * ui.small and custom.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.Row
import androidx.glance.layout.RowScope
import org.json.JSONObject

// Profile row: avatar, name, and either the custom status or the presence status.
internal class DiscordProfileRow(
    private val p: JSONObject,
    private val st: String,
    private val avatar: Dp,
    private val name: String,
    private val ui: Ui,
    private val custom: Live.Custom?,
) {
@Composable operator fun RowScope.invoke() {
        HomeRender.Avatar(HomeRender.s(p, "avatar_url"), st, avatar)
        HGap(10.dp)
        Column(modifier = GlanceModifier.defaultWeight()) {
            T(name, fontSize = (if (ui.small) 14 else 16).sp, bold = true)
            // On tall layouts the presence text always shows, and a custom status may follow it.
            if (ui.tall) T(Live.statusText(st), fontSize = 12.sp, color = HomeRender.statusCol(ui, st))
            // A small layout skips the custom status. Without it, a non-tall layout falls back to
            // the presence text, so a small, non-tall layout shows only the presence text.
            if (custom != null && !ui.small) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    if (custom.emojiUrl != null) {
                        Pic(custom.emojiUrl, 14.dp, radius = 0.dp)
                        HGap(4.dp)
                    }
                    T(
                        listOfNotNull(custom.emoji, custom.text).joinToString(" "),
                        fontSize = 12.sp, color = ui.muted, maxLines = 2,
                    )
                }
            } else if (!ui.tall) {
                T(Live.statusText(st), fontSize = 12.sp, color = HomeRender.statusCol(ui, st))
            }
        }
    }
}
