package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Column
import androidx.glance.layout.RowScope
import org.json.JSONObject

internal class SportsRaceRow(private val ui: Ui, private val big: Boolean,
                             private val logo: String?, private val width: Float,
                             private val m: JSONObject, private val middle: String,
                             private val under: String, private val underCol: Col?) {
    @Composable operator fun invoke(row: RowScope) {
        // League row = logo + race name (+ detail line). Drop the logo if it
        // can't decode or the cell is too narrow. The rounded decode here only
        // picks the branch: draw the bitmap, or omit it.
        val size = ui.px((if (big) 30f else 24f).dp).coerceAtMost(720)
        // The probe decodes at the same capped pixel size and rounded shape. A null result means
        // the logo is omitted.
        val showLogo = logo != null && HomeImages.bitmap(ui.context, logo, size, HomeImages.Shape.ROUNDED) != null
        // Checking logo against null again lets Kotlin treat it as non-null. Cells narrower than
        // 150 never show a logo.
        if (showLogo && logo != null && width >= 150f) {
            // The drawn size matches the probe size: 30dp when big, 24dp otherwise.
            Pic(logo, (if (big) 30f else 24f).dp, radius = 4.dp); HGap(8.dp)
        }
        // The text column takes the remaining width whether or not a logo was drawn.
        Column(with(row) { GlanceModifier.defaultWeight() }) { SportsRaceText(m, big, middle, under, underCol)(this) }
    }
}
