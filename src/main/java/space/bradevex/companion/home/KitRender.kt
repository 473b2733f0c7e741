/*
 * Turns a JSON layout description (the "design" object's "root" block) into Glance widget content,
 * drawing a header first and then the block tree below it. Render builds the context from the
 * payload and hands the root to Block, which picks a renderer by the block's "type". Stack and
 * repeat blocks go through Group, which filters and caps their children and lays them out with
 * RowChild or ColChild; those call Block again, so the tree is walked recursively. Every renderer
 * reads LocalUi.current for widget size, density, colours and click actions, and images and
 * sparklines are rasterised into bitmaps at that size.
 */
package space.bradevex.companion.home

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.GlanceModifier
import androidx.glance.background
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.RowScope
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.TextAlign
import org.json.JSONObject
import space.bradevex.companion.R

object KitRender {

    /* The hard cap on children a container renders. */
    private const val MAX_CHILDREN = 10

    // Background drawable behind links and press pills.
    val R_PILL = R.drawable.home_pill

    /**
     * Draws the header, then either a status message or the root block; the aside text and link in
     * the header are evaluated against the same context as the body.
     */
    @Composable
    fun ColumnScope.Render(s: Source, d: JSONObject) {
        val ui = LocalUi.current
        val design = d.optJSONObject("design")
        val root = design?.optJSONObject("root")
        val ctx = Kit.ctxOf(d)
        val data = ctx.root
        val block = root?.let { Kit.Block(it) }
        // The aside text is kept only when the context has root data, so a design with an aside
        // but no data yet shows a bare header.
        val asideText = block?.let { Kit.render(it.s("aside"), ctx).trim() }?.takeIf { data != null }
        val asideHref = block?.let { b ->
            Kit.safeUrl(Kit.render(b.s("aside_href"), ctx).trim())
        }?.ifBlank { null }
        Header(HomeRender.title(s, d), asideText, asideHref)
        // With no design root or no data, the payload's "error" string is shown if present and
        // non-null, otherwise a waiting message, and the body is skipped.
        if (block == null || data == null) {
            val err = if (d.has("error") && !d.isNull("error")) d.optString("error") else null
            T(err ?: "Waiting for data…", size = 13.sp, color = ui.muted, max = 3)
            return
        }
        // The default weight makes the body column take the height left under the header.
        Column(GlanceModifier.fillMaxWidth().defaultWeight()) {
            Block(block, ctx, GlanceModifier.fillMaxWidth(), false)
        }
    }

    // ---- rendering -------------------------------------------------------------

    private fun gapOf(b: Kit.Block): Dp = when (b.i("gap") ?: 1) {
        // Gap levels 0, 1 and 2 map to 0, 4 and 8 dp; any other number, such as 3 or -1, gives 14
        // dp, and a missing gap counts as 1, so 4 dp.
        0 -> 0.dp; 1 -> 4.dp; 2 -> 8.dp; else -> 14.dp
    }

    /**
     * A block tagged "narrow" disappears when the widget is at most 240 dp wide, and one tagged
     * "short" when it is at most 150 dp tall; for example, a 240 by 200 dp widget hides "narrow"
     * blocks only.
     */
    private fun hidden(ui: Ui, b: Kit.Block): Boolean =
        (b.hide.contains("narrow") && ui.size.width <= 240.dp) ||
        (b.hide.contains("short") && ui.size.height <= 150.dp)

    /**
     * Filtering runs before the cap, so blocks that are not shown or are hidden do not use up any
     * of the max slots.
     */
    private fun visible(ui: Ui, bs: List<Kit.Block>, ctx: Kit.Ctx, max: Int = MAX_CHILDREN): List<Kit.Block> =
        bs.filter { Kit.shown(it, ctx) && !hidden(ui, it) }.take(max)

    @Composable
    fun Block(b: Kit.Block, ctx: Kit.Ctx, modifier: GlanceModifier, inRow: Boolean) {
        val ui = LocalUi.current
        // The visibility check is repeated here even for children Group has already filtered, so
        // direct calls to Block follow the same rules; an unknown type draws nothing.
        if (!Kit.shown(b, ctx) || hidden(ui, b)) return
        when (b.type) {
            "text" -> Text(b, ctx, modifier)
            "number" -> Number(b, ctx, modifier)
            "image" -> Picture(b, ctx, modifier, inRow)
            "spark" -> Spark(b, ctx, modifier)
            "button" -> {
                // The button only renders when the context's buttons object has an entry under the
                // block's "automation" key; otherwise nothing is drawn.
                val btn = ctx.buttons?.optJSONObject(b.s("automation") ?: "") ?: return
                // The label falls back from the block's rendered label to the button's own label
                // and finally to "Press".
                val label = Kit.render(b.s("label"), ctx).ifBlank {
                    btn.optString("label").ifBlank { "Press" }
                }
                PressPill(btn, label, b.s("variant") == "big", modifier)
            }
            "badge" -> Pill(Kit.render(b.s("text"), ctx), when (b.s("tone")) {
                "good" -> ui.good; "bad" -> ui.bad; "accent" -> ui.accent; else -> null
            }, modifier)
            "progress" -> Column(modifier.fillMaxWidth()) { ProgressBlock(b, ctx, ui)(this) }
            "link" -> Box(
                modifier = modifier.then(ui.open(Kit.safeUrl(Kit.render(b.s("href"), ctx))))
                    .background(shape(ui, R_PILL, ui.chip)).padding(horizontal = 12.dp, vertical = 6.dp),
            ) { LinkLabel(b, ctx)() }
            "stack" -> {
                // Stack children all share the parent context.
                val kids = b.children.map { it to ctx }
                Group(b, kids, ctx, modifier)
            }
            "repeat" -> {
                // each item renders the block's children as a column stack
                val kids = Kit.items(b, ctx).take(MAX_CHILDREN).map { item ->
                    val block = Kit.Block(JSONObject()
                        .put("type", "stack").put("dir", "col")
                        .put("gap", b.i("gap") ?: 1)
                        .put("children", b.j.optJSONArray("children")))
                    // Each item gets its own context from withItem and a synthetic column stack
                    // that carries the repeat's gap; at most MAX_CHILDREN items are built here,
                    // and Group filters them again.
                    block to Kit.withItem(ctx, item)
                }
                Group(b, kids, ctx, modifier)
            }
            "divider" -> Box(modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                // The divider is a 1 dp full-width line in the muted colour, with 2 dp of padding
                // above and below.
                Box(GlanceModifier.fillMaxWidth().height(1.dp).background(Color(ui.now(ui.muted)))) {}
            }
            "spacer" -> Spacer(modifier.height(4.dp).width(4.dp))
        }
    }

    @Composable
    fun PressPill(info: JSONObject, label: String, big: Boolean = false, modifier: GlanceModifier = GlanceModifier) {
        val ui = LocalUi.current
        // An action that asks for confirmation or requires input can't be pressed from here: its
        // pill is muted and points to the new tab.
        val confirm = info.optString("confirm").isNotBlank() ||
            info.optJSONObject("input")?.optString("mode") == "required"
        // When confirm is true the pill is drawn muted rather than as a direct press.
        Column(modifier) { PressPillContent(confirm, ui, info, big, label)(this) }
    }

    @Composable
    private fun Group(b: Kit.Block, kids: List<Pair<Kit.Block, Kit.Ctx>>, parent: Kit.Ctx, modifier: GlanceModifier) {
        val ui = LocalUi.current
        val gap = gapOf(b)
        // Without an explicit align, row stacks default to "center" and everything else to
        // "stretch".
        val justify = b.s("align") ?: if (b.type == "stack" && b.s("dir") == "row") "center" else "stretch"
        // `between` spreads at most five children across the row
        val between = justify == "between"
        // A "between" row shows at most five children, spread apart by weighted spacers.
        val shown = kids.filter { (k, c) -> Kit.shown(k, c) && !hidden(ui, k) }
            .take(if (between) 5 else MAX_CHILDREN)
        // In a row, justify mainly sets vertical alignment: "start" is top, "end" is bottom,
        // anything else is centred; only "end" changes horizontal alignment.
        if (b.s("dir") == "row") Row(
            modifier.fillMaxWidth(),
            horizontalAlignment = when (justify) {
                "end" -> Alignment.End
                else -> Alignment.Start
            },
            verticalAlignment = when (justify) {
                "start" -> Alignment.Top
                "end" -> Alignment.Bottom
                else -> Alignment.CenterVertically
            },
        ) { GroupRowContent(shown, between, gap)(this) } else Column(
            modifier.fillMaxWidth(),
            horizontalAlignment = when (justify) {
                "center" -> Alignment.CenterHorizontally
                "end" -> Alignment.End
                else -> Alignment.Start
            },
        ) { GroupColumnContent(shown, gap)(this) }
    }

    @Composable
    fun RowChild(scope: RowScope, b: Kit.Block, ctx: Kit.Ctx, weight: Boolean, start: GlanceModifier) {
        val place = b.s("place")
        // Both "center" and "end" add a weighted spacer before the child, and "center" one after it
        // too, so the free space pushes the child to the middle or to the row's end.
        if (place == "center" || place == "end") {
            // Weights only exist inside RowScope, so the spacer modifier is built with the row's
            // scope.
            Spacer(with(scope) { GlanceModifier.defaultWeight() })
            Block(b, ctx, start, true)
            if (place == "center") Spacer(with(scope) { GlanceModifier.defaultWeight() })
            return
        }
        // Where children share the row's width, only text, stack and repeat children take a
        // weight. Other blocks keep their own size.
        val weighted = weight &&
            (b.type == "text" || b.type == "stack" || b.type == "repeat")
        // For example, a weighted text block receives start plus a default weight, while an image
        // in the same row keeps start as is.
        val modifier = if (weighted) with(scope) { start.defaultWeight() } else start
        Block(b, ctx, modifier, true)
    }

    @Composable
    fun ColChild(b: Kit.Block, ctx: Kit.Ctx, modifier: GlanceModifier) {
        // For "center" and "end", the given modifier goes on a full-width aligning Box and the
        // block itself gets a plain modifier, so the block keeps its own width inside the box.
        when (b.s("place")) {
            "center" -> Box(modifier.fillMaxWidth(), Alignment.TopCenter) {
                Block(b, ctx, GlanceModifier, false)
            }
            "end" -> Box(modifier.fillMaxWidth(), Alignment.TopEnd) {
                Block(b, ctx, GlanceModifier, false)
            }
            else -> Block(b, ctx, modifier, false)
        }
    }

    /**
     * "right" maps to End; any other or missing value gives Start.
     */
    private fun alignOf(b: Kit.Block): TextAlign = when (b.s("text_align")) {
        "center" -> TextAlign.Center; "right" -> TextAlign.End; else -> TextAlign.Start
    }

    @Composable
    private fun Text(b: Kit.Block, ctx: Kit.Ctx, modifier: GlanceModifier) {
        val ui = LocalUi.current
        val value = Kit.render(b.s("text"), ctx)
        // Line counts are clamped, so a missing value gives 3 and, for example, 20 becomes 12 and
        // 0 becomes 1.
        val lines = (b.i("lines") ?: 3).coerceIn(1, 12)
        val align = alignOf(b)
        // Centre or end alignment only shows if the text spans the full width, so non-start text
        // fills the width.
        val aligned = if (align != TextAlign.Start) modifier.fillMaxWidth() else modifier
        // Unknown styles render as body text at 13 sp; "label" is upper-cased at 10 sp.
        when (b.s("style") ?: "body") {
            "title" -> T(value, aligned, 16.sp, bold = true, max = lines, align = align)
            "big" -> T(value, aligned, 24.sp, bold = true, max = lines, align = align)
            "muted" -> T(value, aligned, 12.sp, ui.muted, max = lines, align = align)
            "label" -> T(
                value.uppercase(), aligned, 10.sp, ui.muted,
                bold = true, max = lines, align = align,
            )
            else -> T(value, aligned, 13.sp, max = lines, align = align)
        }
    }

    @Composable
    private fun Number(b: Kit.Block, ctx: Kit.Ctx, modifier: GlanceModifier) {
        val ui = LocalUi.current
        val align = alignOf(b)
        // The column fills the width for the same reason as text, so its horizontal alignment has
        // room to act.
        val anchored = if (align != TextAlign.Start) modifier.fillMaxWidth() else modifier
        Column(anchored, horizontalAlignment = when (align) {
            TextAlign.Center -> Alignment.CenterHorizontally
            TextAlign.End -> Alignment.End
            else -> Alignment.Start
        }) { NumberColumnContent(b, ctx, ui)(this) }
    }

    /**
     * Big numerals are 24 sp on small widgets and 30 sp otherwise.
     */
    internal fun big(ui: Ui): TextUnit = if (ui.small) 24.sp else 30.sp

    @Composable
    private fun Picture(b: Kit.Block, ctx: Kit.Ctx, modifier: GlanceModifier, wide: Boolean) {
        val ui = LocalUi.current
        val src = Kit.safeImage(Kit.render(b.s("src"), ctx)).ifBlank { null }
        // Without a shape of its own, a picture asked to be wide takes the 16:9 shape.
        val shapeName = b.s("shape") ?: if (wide) "wide" else "square"
        // The usable width subtracts 20 dp of padding on small widgets and 28 dp otherwise; the
        // height keeps at least 40 dp after subtracting 70 dp.
        var maxW = (ui.size.width - (if (ui.small) 20.dp else 28.dp))
        val maxH = (ui.size.height - 70.dp).coerceAtLeast(40.dp)
        val sizeName = b.s("size") ?: "m"
        if (sizeName == "fill" || sizeName == "fit") {
            // "fill" on a square or round picture gives a square of the smaller bound; for
            // example, with maxW 300 dp and maxH 100 dp it is 100 dp.
            if (shapeName != "wide" && sizeName != "fit") {
                Pic(src, minOf(maxW, maxH), shapeName == "round", modifier, 10.dp)
                return
            }
            // A wide picture is narrowed so its 16:9 height fits; with maxH 100 dp, maxW becomes
            // at most about 177.8 dp.
            if (shapeName == "wide") maxW = minOf(maxW, maxH * (16f / 9f))
            if (sizeName == "fit") {
                // The bitmap is requested at the pixel size of the larger bound, capped at 720; if
                // no bitmap comes back, nothing is drawn.
                HomeImages.bitmap(
                    ui.context, src, ui.px(maxOf(maxW, maxH)).coerceAtMost(720),
                    HomeImages.Shape.NONE, radius = ui.density * 10f,
                )?.let {
                    Image(provider = ImageProvider(it), contentDescription = null,
                        modifier = modifier.fillMaxWidth().height(maxH), contentScale = ContentScale.Fit)
                }
            } else WidePic(src, maxW, 16f / 9f, modifier)
            return
        }
        // Named sizes give fixed sides: wide is 64, 120 or 200 dp, and square or round is 32, 52
        // or 88 dp for s, m and l; unknown sizes count as m.
        val side = when (sizeName) {
            "s" -> if (shapeName == "wide") 64.dp else 32.dp
            "l" -> if (shapeName == "wide") 200.dp else 88.dp
            else -> if (shapeName == "wide") 120.dp else 52.dp
        }
        // A wide picture never grows past the usable width, whatever its named size.
        if (shapeName == "wide") WidePic(src, minOf(side, maxW), 16f / 9f, modifier)
        else Pic(src, side, shapeName == "round", modifier, if (sizeName == "s") 6.dp else 10.dp)
    }

    @Composable
    private fun Spark(b: Kit.Block, ctx: Kit.Ctx, modifier: GlanceModifier) {
        val ui = LocalUi.current
        // Only the first element of the parsed path is used as the lookup step.
        val step = Kit.valuePath(b.s("path")).first
        val pts = Kit.numbers(Kit.get(ctx, step))
        val h = (b.i("height") ?: 40).coerceIn(16, 120).dp
        val w = ui.size.width - (if (ui.small) 20.dp else 28.dp)
        // With fewer than two points there is no line to draw, so a spacer of the same height
        // keeps the layout stable.
        if (pts.size < 2) { Spacer(modifier.height(h)); return }
        // rasterize the sparkline at render size
        val bw = ui.px(w).coerceAtMost(900)
        val bh = ui.px(h)
        val bmp = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
        val lo = pts.min()
        // A flat series would divide by zero, so the span becomes 1 and every point sits on the
        // bottom line.
        val span = (pts.max() - lo).takeIf { it != 0.0 } ?: 1.0
        val sw = ui.density * 2f                              // 2dp stroke
        val path = Path()
        pts.forEachIndexed { i, v ->
            val x = i.toFloat() / (pts.size - 1) * (bw - sw) + sw / 2
            // The two half-stroke terms offset each other, so with bh 40 and sw 2 the minimum
            // lands at y 38 and the maximum at y 2.
            val y = bh - sw - ((v - lo) / span).toFloat() * (bh - sw * 2) - sw / 2 + sw / 2
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        val cv = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = sw
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            color = ui.now(ui.accent)
        }
        cv.drawPath(path, p)
        // FillBounds stretches the bitmap to exactly w by h, which covers the case where its width
        // was capped.
        Image(provider = ImageProvider(bmp), contentDescription = null,
            modifier = modifier.width(w).height(h), contentScale = ContentScale.FillBounds)
    }
}
