/*
 * Shows how many friends are online: the count in bold at 30 sp, or 26 sp on small layouts, then a
 * muted caption padded 4 dp from the bottom.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.RowScope
import androidx.glance.layout.padding

import org.json.JSONObject

internal class FriendsCountRow(private val online: List<JSONObject>, private val ui: Ui, private val all: List<JSONObject>) {
        @Composable
        operator fun invoke(scope: RowScope) {
            T(
                "${online.size}",
                fontSize = (if (ui.small) 26 else 30).sp,
                color = ui.good,
                bold = true
            )
            HGap(5.dp)
            // Small layouts drop the total, so 3 of 12 friends online reads as 3 online there and
            // as 3 of 12 friends online otherwise.
            T(
                if (ui.small) "online" else "of ${all.size} friends online",
                GlanceModifier.padding(bottom = 4.dp),
                12.sp,
                ui.muted
            )
        }
    }
