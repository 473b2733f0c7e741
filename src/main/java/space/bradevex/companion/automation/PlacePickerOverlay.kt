package space.bradevex.companion.automation

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.view.MotionEvent
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.Projection
import org.osmdroid.views.overlay.Overlay

/**
 * Draws the existing named places and the in-progress pin + ghost fence inside the setup map,
 * and turns interaction with the new pin into the caller's preview state:
 *  - single-tap / long-press anywhere to (re)drop the pin there;
 *  - press-and-drag the pin itself to slide it. Only a grab that actually lands on the pin
 *    starts a drag — anywhere else the gesture is left alone so the map pans/zooms as normal.
 *
 * Other places render as dim translucent fences; the fence being placed is drawn in the brand
 * colour. The pixel points and the path are reused across draw/touch passes.
 */
class PlacePickerOverlay(
    private val density: Float,
    private val brand: Int,
    private val onMove: (GeoPoint, Boolean) -> Unit,
) : Overlay() {
    var pin: GeoPoint? = null
    /**
     * In metres, like Places.Place.radius.
     */
    var radius: Double = 150.0
    var others: List<Places.Place> = emptyList()

    /** Pin-drag in progress, anchored by the pixel offset between finger and pin at grab time —
     * so the pin doesn't snap to the finger. */
    private var dragging = false
    private var grabDx = 0f
    private var grabDy = 0f

    private val centerPixel = Point()
    private val edgePixel = Point()
    private val path = Path()

    /**
     * Converts metres to pixels by projecting a point that far due north (bearing 0) and measuring
     * the pixel distance to it. It overwrites centerPixel, so callers must project the centre only
     * after calling this.
     */
    private fun radiusPx(proj: Projection, center: GeoPoint, meters: Double): Float {
        proj.toPixels(center, centerPixel)
        proj.toPixels(center.destinationPoint(meters, 0.0), edgePixel)
        return kotlin.math.hypot(
            (edgePixel.x - centerPixel.x).toFloat().toDouble(),
            (edgePixel.y - centerPixel.y).toFloat().toDouble(),
        ).toFloat()
    }

    private val otherFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL; color = 0x1FFFFFFF
    }
    private val otherStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 1.2f * density; color = 0x66FFFFFF
    }
    private val otherText = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xB3FFFFFF.toInt(); textSize = 12f * density
        textAlign = Paint.Align.CENTER; setShadowLayer(3f * density, 0f, 0f, 0xFF000000.toInt())
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // Keeps the brand's RGB and forces alpha to 0x40, roughly 25% opacity, whatever alpha the
        // brand colour had.
        style = Paint.Style.FILL; color = 0x40000000 or (brand and 0xFFFFFF)
    }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 2f * density; color = brand
    }

    // The pin marks the fence's center: a teardrop whose tip sits on the spot, over a ground
    // shadow, with a white dot in its head.
    private val pinPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = brand }
    private val pinEdge = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 1.5f * density; color = 0xFFFFFFFF.toInt()
    }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = 0xFFFFFFFF.toInt() }
    private val shadow = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL; color = 0x66000000 }

    override fun draw(c: Canvas, proj: Projection) {
        for (p in others) {
            val center = GeoPoint(p.lat, p.lng)
            val r = radiusPx(proj, center, p.radius.toDouble())
            // Has to follow radiusPx, which left the edge projection's companion value in
            // centerPixel.
            proj.toPixels(center, centerPixel)
            c.drawCircle(centerPixel.x.toFloat(), centerPixel.y.toFloat(), r, otherFill)
            c.drawCircle(centerPixel.x.toFloat(), centerPixel.y.toFloat(), r, otherStroke)
            // Lowering the baseline by a third of the text size roughly centres the label
            // vertically on the fence centre.
            c.drawText(p.name, centerPixel.x.toFloat(), centerPixel.y + otherText.textSize / 3, otherText)
        }
        val p = pin ?: return
        val r = radiusPx(proj, p, radius)
        proj.toPixels(p, centerPixel)
        val cx = centerPixel.x.toFloat()
        val cy = centerPixel.y.toFloat()
        c.drawCircle(cx, cy, r, fill)
        c.drawCircle(cx, cy, r, stroke)
        // Ground shadow + teardrop pin, tip anchored on the spot (`cx`, `cy`).
        c.drawOval(cx - 6 * density, cy - 2.5f * density, cx + 6 * density, cy + 2.5f * density, shadow)
        path.reset()
        path.moveTo(cx, cy)
        path.cubicTo(cx - 4 * density, cy - 12 * density, cx - 13 * density, cy - 18 * density, cx - 13 * density, cy - 29 * density)
        // Sweeping 180° from 180° draws the upper half of a 26dp circle centred 29dp above the
        // tip, which forms the head. The white dot sits at that same centre.
        path.arcTo(cx - 13 * density, cy - 42 * density, cx + 13 * density, cy - 16 * density, 180f, 180f, false)
        path.cubicTo(cx + 13 * density, cy - 18 * density, cx + 4 * density, cy - 12 * density, cx, cy)
        path.close()
        c.drawPath(path, pinPaint)
        c.drawPath(path, pinEdge)
        c.drawCircle(cx, cy - 29 * density, 4.5f * density, dot)
    }

    /** Move (or drop) the pin to the pixel under the touch and notify. */
    private fun place(e: MotionEvent, map: MapView): Boolean {
        val geo = map.projection.fromPixels(e.x.toInt(), e.y.toInt())
        pin = GeoPoint(geo.latitude, geo.longitude)
        map.invalidate()
        onMove(pin!!, true)
        return true
    }

    override fun onSingleTapConfirmed(e: MotionEvent, mapView: MapView): Boolean = place(e, mapView)

    override fun onLongPress(e: MotionEvent, mapView: MapView): Boolean = place(e, mapView)

    override fun onTouchEvent(e: MotionEvent, mapView: MapView): Boolean {
        val p = pin
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                if (p == null || e.pointerCount > 1) return false // leave pinch-zoom alone
                // The grab area covers the teardrop, which rises above its tip (the spot).
                mapView.projection.toPixels(p, centerPixel)
                val dx = e.x - centerPixel.x
                val dy = e.y - centerPixel.y
                // The grab box is 48dp wide and runs from 52dp above the tip to 14dp below it.
                // That covers the teardrop head, whose top is 42dp up, plus some slack.
                if (dx > 24 * density || dx < -24 * density) return false
                if (dy > 14 * density || dy < -52 * density) return false
                dragging = true
                grabDx = dx
                grabDy = dy
                // Claim the gesture once the pin is actually grabbed so the parent view does not
                // intercept the drag.
                mapView.parent?.requestDisallowInterceptTouchEvent(true)
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging) return false
                // Subtracting the grab offset keeps the pin where it sat relative to the finger.
                // For example, grabbed 30dp above its tip, the tip stays 30dp below the finger.
                val geo = mapView.projection.fromPixels((e.x - grabDx).toInt(), (e.y - grabDy).toInt())
                pin = GeoPoint(geo.latitude, geo.longitude)
                mapView.invalidate()
                // The second argument is false only here. Taps, long-presses and releases report
                // true.
                onMove(pin!!, false) // intermediate position; the final one is reported on release
                return true
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                if (!dragging) return false
                dragging = false
                // A cancelled drag also reports the last position as final, so the caller never
                // waits on an unfinished drag.
                pin?.let { onMove(it, true) }
                return true
            }
            // Returning true while dragging keeps a second finger from starting a pinch mid-drag.
            MotionEvent.ACTION_POINTER_DOWN -> return dragging // extra fingers are consumed while dragging
        }
        return false
    }
}
