package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.appwidget.cornerRadius
import androidx.glance.background
import androidx.glance.color.ColorProvider
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.size
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

object HomeRender {

    // Up to [max] entries of the array, skipping those that are not objects.
    internal fun JSONArray?.objects(max: Int): List<JSONObject> =
        if (this == null) emptyList()
        else (0 until minOf(length(), max)).mapNotNull { optJSONObject(it) }

    // Shows the source's error in place of its content; true when one was shown.
    @Composable
    private fun ColumnScope.problemShown(source: Source, obj: JSONObject): Boolean {
        // Without an "error" value nothing is drawn and false lets the caller render the content.
        val err = obj.s("error") ?: return false
        Header(title(source, obj))
        T(err, size = 13.sp, color = LocalUi.current.muted, maxLines = 3)
        return true
    }

    // Muted empty-state line.
    @Composable
    private fun ColumnScope.Empty(source: Source, obj: JSONObject, text: String) {
        Header(title(source, obj))
        T(text, size = 13.sp, color = LocalUi.current.muted, maxLines = 3)
    }

    // mm:ss, or h:mm:ss from one hour up.
    internal fun mmss(ms: Long): String {
        // Integer division drops partial seconds, and a negative input clamps to zero. For
        // example, 3_725_000 ms is 3725 s, shown as "1:02:05", and 65_000 ms shows as "01:05".
        val s = (ms / 1000).coerceAtLeast(0)
        return if (s >= 3600) {
            String.format("%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60)
        } else {
            String.format("%02d:%02d", s / 60, s % 60)
        }
    }

    // Localised currency amount; an unknown currency code falls back to "%.2f CODE".
    internal fun money(v: Double, fiat: String): String = runCatching {
        val format = NumberFormat.getCurrencyInstance()
        // Currency.getInstance throws on an unknown code, which runCatching turns into the plain
        // fallback format.
        format.currency = Currency.getInstance(fiat.uppercase(Locale.ROOT))
        // Small amounts keep up to four decimals so they don't round to zero; 0.01234 shows as
        // 0.0123.
        if (abs(v) < 1.0) format.maximumFractionDigits = 4
        format.format(v)
    }.getOrElse { String.format("%.2f %s", v, fiat.uppercase(Locale.ROOT)) }

    @Composable
    private fun ColumnScope.NowPlaying(source: Source, obj: JSONObject) {
        val ui = LocalUi.current
        val track = Live.track(obj)

        // Idle / stopped: no track to show.
        if (track == null) {
            Header(title(source, obj))
            Row(GlanceModifier.fillMaxWidth().defaultWeight(), verticalAlignment = Alignment.CenterVertically) {
                Column {
                    T("Nothing playing", size = 13.sp, bold = true)
                    T("Start a song in Spotify", size = 11.sp, color = ui.muted)
                }
            }
            return
        }
        // The position is read once so the bar and the time text show the same moment.
        val pos = track.position()
        val dur = track.durationMs
        val stateLabel = when {
            // Paused wins over the Spotify label.
            track.paused -> "Paused"
            track.source == "spotify" -> "Listening on Spotify"
            else -> "Now playing"
        }
        when {
            // Tall and narrow: artwork on top, title and artist below, then the progress.
            ui.tall && !ui.wide -> {
                // The art is as wide as the widget minus 28dp, but leaves 110dp of height for the
                // text and progress, and never drops below 48dp. At 200×250dp this gives min(172,
                // 140) = 140dp.
                val bannerH = (ui.size.width - 28.dp).coerceAtMost(ui.size.height - 110.dp).coerceAtLeast(48.dp)
                Pic(track.art, bannerH, radius = 12.dp)
                Gap(8.dp)
                T(track.title, size = 15.sp, bold = true)
                T(track.artist, size = 12.sp, color = ui.muted)
                Progress(track, pos, dur)
            }
            // Slim strip: art and text in one row.
            ui.small -> Row(GlanceModifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
                Pic(track.art, 34.dp)
                Gap(8.dp)
                Column(GlanceModifier.defaultWeight()) {
                    T(track.title, size = 12.sp, bold = true, maxLines = 1)
                    T(track.artist, size = 11.sp, color = ui.muted, maxLines = 1)
                }
            }
            // Dashboard: header, an art/text row scaled to the height left, then the progress.
            ui.tall -> {
                // Reached only when the widget is tall and also wide, and not small, because the
                // earlier branches take the other cases.
                Header(stateLabel)
                // At 200dp of height the art is 80dp; at 150dp it would be 30dp, so it is raised
                // to 56dp.
                val art = (ui.size.height - 120.dp).coerceIn(56.dp, 140.dp)
                Row(GlanceModifier.fillMaxWidth().defaultWeight(), verticalAlignment = Alignment.CenterVertically) {
                    Pic(track.art, art, radius = 14.dp)
                    Gap(14.dp)
                    Column(GlanceModifier.defaultWeight()) {
                        T(track.title, size = 15.sp, bold = true, maxLines = 2)
                        T(track.artist, size = 13.sp, color = ui.muted, maxLines = 1)
                    }
                }
                Gap(8.dp)
                Progress(track, pos, dur)
            }
            // Default: art beside a column of label, title, artist and progress.
            else -> {
                // At 80dp of height the art is 52dp; at 60dp it would be 32dp, so it is raised to
                // 44dp.
                val art = (ui.size.height - 28.dp).coerceIn(44.dp, 96.dp)
                Row(GlanceModifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
                    Pic(track.art, art)
                    Gap(12.dp)
                    Column(GlanceModifier.defaultWeight()) {
                        T(stateLabel, size = 11.sp, color = ui.muted, maxLines = 1)
                        T(track.title, size = 14.sp, bold = true, maxLines = 2)
                        T(track.artist, size = 12.sp, color = ui.muted, maxLines = 1)
                        Progress(track, pos, dur)
                    }
                }
            }
        }
    }

    // Progress bar with elapsed / total below it; nothing without a known duration.
    @Composable
    internal fun Progress(track: Live.Track, pos: Long?, dur: Long?) {
        val ui = LocalUi.current
        // A zero or negative duration would divide by zero below, so nothing is drawn for it.
        if (pos == null || dur == null || dur <= 0L) return
        Gap(6.dp)
        // The fill fraction is elapsed over total; 30_000 of 120_000 ms gives 0.25.
        Bar(pos.toFloat() / dur)
        Row(GlanceModifier.padding(top = 3.dp), verticalAlignment = Alignment.CenterVertically) {
            T("${mmss(pos)} / ${mmss(dur)}", size = 11.sp, color = ui.muted)
        }
    }

    // Presence colour per status.
    internal fun statusCol(ui: Ui, st: String): Col = when (st) {
        "online" -> Col(Color(0xFF23A55A), Color(0xFF23A55A))
        "idle" -> Col(Color(0xFFF0B232), Color(0xFFF0B232))
        "dnd" -> Col(Color(0xFFF23F43), Color(0xFFF23F43))
        else -> Col(Color(0xFF80848E), Color(0xFF80848E))
    }

    // Picture with a status dot in its bottom-end corner.
    @Composable
    private fun Avatar(url: String?, status: String, size: Dp) {
        val ui = LocalUi.current
        Box(GlanceModifier.size(size), Alignment.BottomEnd) {
            Pic(url, size, radius = size / 2)
            val col = statusCol(ui, status)
            // A radius of half the dot's side makes it round; a 48dp avatar gets a 12dp dot.
            Box(GlanceModifier.size(size / 4).cornerRadius(size / 8).background(ColorProvider(col.day, col.night))) {}
        }
    }
}
