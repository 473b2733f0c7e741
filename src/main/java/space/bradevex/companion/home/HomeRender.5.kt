package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.width
import org.json.JSONObject
import java.text.NumberFormat

/** Draws each widget section type from its JSON data. */
internal object HomeRender {
    @Composable
    private fun Picture(scope: ColumnScope, s: Source, d: JSONObject) {
        val ui = LocalUi.current
        val cfg = d.optJSONObject("config") ?: JSONObject()
        val url = cfg.s("url")
        if (url == null) {
            Empty(scope, s, d, "Add a picture link to this widget in Tidewell.")
            return
        }
        val caption = cfg.s("caption")
        // Room left for the picture: the cell minus its padding, and minus the caption line
        // when there is one.
        val pad = (if (ui.small) 20 else 28).dp
        val boxW = ui.size.width - pad
        // Example: a 150×150 dp cell that isn't small keeps 122×122 dp for the picture, or 122×102
        // dp with a caption.
        val boxH = ui.size.height - pad - (if (caption == null) 0 else 20).dp
        val contain = cfg.optString("fit") == "contain"
        // The height is floored at 1 so that a frame with no height left gives a large ratio
        // instead of dividing by zero or going negative.
        val bitmap = HomeImages.bitmap(
            ui.context, url,
            // Decode at the frame's long edge, capped at 720 px.
            ui.px(maxOf(boxW, boxH)).coerceAtMost(720),
            HomeImages.Shape.NONE,
            // fit=contain passes no ratio; otherwise the frame's width/height ratio.
            if (contain) 0f else boxW.value / boxH.value.coerceAtLeast(1f),
            ui.density * 12f,
        )
        Box(
            modifier = with(scope) { GlanceModifier.fillMaxWidth().defaultWeight() },
            contentAlignment = Alignment.Center,
        ) {
            // When no bitmap comes back, the weighted box still takes the space, so the caption
            // stays at the bottom.
            if (bitmap != null) Image(ImageProvider(bitmap), contentDescription = caption)
        }
        if (caption != null) T(caption, GlanceModifier.padding(top = 4.dp), size = 12.sp, color = ui.muted)
    }

    // ── prices ─────────────────────────────────────────────────────────────────────────
    private fun coinName(id: String): String =
        id.split('-').joinToString(" ") { it.replaceFirstChar(Char::uppercase) }

    @Composable
    private fun Prices(scope: ColumnScope, s: Source, d: JSONObject) {
        val ui = LocalUi.current
        val prices = d.optJSONObject("prices")
        val cfg = d.optJSONObject("config")
        val fiat = (cfg ?: JSONObject()).optString("fiat").ifBlank { "usd" }
        val coins = prices?.keys()?.asSequence()?.toList() ?: emptyList()
        if (coins.isEmpty()) { Empty(scope, s, d, "Couldn't load prices right now."); return }
        if (ui.small) {
            // Compact cell: only the first coin with its price and 24h change.
            val coin = coins.first()
            val pd = prices!!.optJSONObject(coin)!!
            // Example: "bitcoin-cash" becomes "Bitcoin Cash".
            T(coinName(coin), size = 12.sp, color = ui.muted)
            T(money(pd.optDouble("price"), fiat), size = 20.sp, bold = true)
            // A change of exactly zero counts as good. For example, 2.345 shows as "+2.3%".
            pd.n("change24h")?.let { ch ->
                // Semantic colour for the 24h change.
                T(String.format("%+.1f%%", ch), size = 12.sp,
                    color = if (ch >= 0) ui.good else ui.bad)
            }
            return
        }
        Header(title(s, d))
        // Coins whose entry isn't an object are skipped, so fewer rows than the limit may show.
        coins.take(if (ui.tall) 6 else 3).forEach { coin ->
            val pd = prices!!.optJSONObject(coin) ?: return@forEach
            Row(GlanceModifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                T(coinName(coin), GlanceModifier.defaultWeight())
                T(money(pd.optDouble("price"), fiat))
                pd.n("change24h")?.let { ch ->
                    Spacer(GlanceModifier.width(8.dp))
                    T(String.format("%+.1f%%", ch), size = 12.sp,
                        color = if (ch >= 0) ui.good else ui.bad)
                }
            }
        }
    }

    // ── wallet (on-chain balances) ─────────────────────────────────────────────────────
    // Chain id → display name.
    private val CHAINS = mapOf(
        "btc" to "Bitcoin",
        "eth" to "Ethereum",
        "sol" to "Solana",
        "ltc" to "Litecoin",
        "trx" to "Tron",
    )

    @Composable
    private fun Wallet(scope: ColumnScope, s: Source, d: JSONObject) {
        if (problemShown(scope, s, d)) return
        val ui = LocalUi.current
        val cfg = d.optJSONObject("config") ?: JSONObject()
        val balances = d.optJSONObject("balances")
            ?: run { Empty(scope, s, d, "Couldn't read this wallet right now."); return }
        val prices = d.optJSONObject("prices") ?: JSONObject()
        val fiat = cfg.optString("fiat").ifBlank { "usd" }
        val chain = cfg.optString("chain").ifBlank { "btc" }
        // An unknown chain falls back to the btc asset table, but its subtitle stays empty.
        val assets = ASSETS[chain] ?: ASSETS["btc"]!!
        // Fiat total over the holdings that have a price; symbol and amount per holding.
        var fiatTotal = 0.0; var pricedAny = false
        val held = balances.keys().asSequence().map { rawSym ->
            val (coin, symbol) = assets[rawSym] ?: (rawSym to rawSym.uppercase())
            val amount = balances.optDouble(rawSym)
            // Holdings without a price add nothing to the total. pricedAny tells a real zero total
            // apart from having no prices at all.
            prices.optJSONObject(coin)?.n("price")?.let { price ->
                fiatTotal += price * amount; pricedAny = true
            }
            symbol to amount
        }.toList()
        Header(title(s, d), subtitle = CHAINS[chain])
        if (ui.small) T(CHAINS[chain] ?: "Wallet", size = 11.sp, color = ui.muted)
        val totalText = if (pricedAny) money(fiatTotal, fiat)
            else held.joinToString(" + ") { (s, v) -> String.format("%.6f %s", v, s) }
        T(totalText, size = if (ui.small) 20.sp else 26.sp, bold = true)
        if (!ui.small && cfg.optBoolean("show_coins", true)) held.take(3).forEach { (s, v) ->
            val fmt = NumberFormat.getNumberInstance().apply { maximumFractionDigits = 6 }
            T("${fmt.format(v)} $s", size = 12.sp, color = ui.muted)
        }
    }

}
