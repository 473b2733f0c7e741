package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.layout.RowScope

import org.json.JSONObject

internal class FriendsAvatarRow(private val online: List<JSONObject>, private val n: Int) {
        @Composable
        operator fun invoke(scope: RowScope) {
            // Shows at most n avatars, and none when n is zero or less; the gap also follows the
            // last one.
            for (f in online.take(n.coerceAtLeast(0))) {
                HomeRender.Avatar(
                    HomeRender.s(f, "avatar_url"),
                    HomeRender.s(f, "status"),
                    28.dp
                )
                HGap(4.dp)
            }
        }
    }
