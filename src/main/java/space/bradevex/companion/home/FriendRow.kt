/*
 * Builds one friend entry: a 30 dp avatar from avatar_url, with the status passed along and
 * offline used when it is missing, an 8 dp gap, then FriendActivityColumn filling the remaining
 * width.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Column
import androidx.glance.layout.RowScope

import org.json.JSONObject

internal class FriendRow(private val f: JSONObject, private val ui: Ui) {
        @Composable
        operator fun invoke(scope: RowScope) {
            HomeRender.Avatar(
                HomeRender.s(f, "avatar_url"),
                HomeRender.s(f, "status") ?: "offline",
                30.dp
            )
            HGap(8.dp)
            Column(with(scope) { GlanceModifier.defaultWeight() }) { FriendActivityColumn(f, ui).invoke(this) }
        }
    }
