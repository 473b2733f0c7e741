/*
 * Builds one crypto price row inside the caller's RowScope: the coin label takes the remaining
 * width, then the price in the fiat currency, then an optional signed 24h change.
 */
package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.RowScope
import org.json.JSONObject

/** Crypto price row: coin, price and 24h change. */
internal class PricesRowContent(private val id: String?, private val p: JSONObject,
                                private val fiat: String?, private val ui: Ui) {
    @Composable operator fun invoke(row: RowScope) {
        val coin = HomeRender.coinName(id!!)
        T(coin, with(row) { GlanceModifier.defaultWeight() }, 13.sp, null, false, true)
        T(HomeRender.money(p.optDouble("price"), fiat!!), null, 13.sp, bold = true)
        val ch = HomeRender.n(p, "change24h")
        if (ch != null) { HGap(8.dp)
            // The change is written with an explicit sign and one decimal, so 2.345 shows "+2.3%"
            // in ui.good, and -0.04 shows "-0.0%" in ui.bad.
            T(String.format("%+.1f%%", ch), null, 12.sp, if (ch >= 0) ui.good else ui.bad) }
    }
}
