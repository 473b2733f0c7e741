/*
 * Lays out a yearly total beside a caption inside a row, with the number's size and the caption's
 * wording chosen by ui.small.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.RowScope
import androidx.glance.layout.padding
import java.text.NumberFormat

@Composable
internal fun RowScope.GithubTotalRow(
    total: Long?,
    ui: Ui,
) {
    // A null total shows a dash; otherwise the count is grouped for the default locale, so 12345
    // becomes "12,345" in an English locale.
    T(
        total?.let { NumberFormat.getNumberInstance().format(it) } ?: "–",
        size = if (ui.small) 20.sp else 24.sp,
        bold = true,
    )
    HGap(5.dp)
    T(
        if (ui.small) "this year" else "contributions in the last year",
        modifier = GlanceModifier.padding(bottom = 3.dp),
        size = 11.sp,
        color = ui.muted,
    )
}
