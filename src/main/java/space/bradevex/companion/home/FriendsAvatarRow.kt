package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Box
import androidx.glance.layout.RowScope
import androidx.glance.layout.padding

import org.json.JSONObject

internal class FriendsAvatarRow(private val online: List<JSONObject>, private val n: Int) {
        @Composable
        operator fun invoke(scope: RowScope) {
            // Shows at most n avatars, and none when n is zero or less; the gap also follows the
            // last one. It is padding, not a view of its own, as a row holds at most ten views.
            for (f in online.take(n.coerceAtLeast(0))) {
                Box(GlanceModifier.padding(end = 4.dp)) {
                    HomeRender.Avatar(
                        HomeRender.s(f, "avatar_url"),
                        HomeRender.s(f, "status"),
                        28.dp
                    )
                }
            }
        }
    }
