package space.bradevex.companion.home

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.glance.GlanceModifier
import androidx.glance.layout.Alignment
import androidx.glance.layout.Column
import androidx.glance.layout.ColumnScope
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.padding
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import org.json.JSONObject

internal object HomeRender {

  /**
   * Letterboxd. Narrow widgets show only the latest film; wide ones show a row of as many films
   * as fit, between 2 and 6.
   */
  @Composable
  private fun Letterboxd(
    scope: ColumnScope,
    source: Source,
    obj: JSONObject,
  ) {
    if (problemShown(scope, source, obj)) return
    val ui = localUi.current
    val films = obj.optJSONArray("films").objects(8)
    if (films.isEmpty()) return Empty(scope, source, obj, "No films logged yet.")

    /** Letterboxd rating as filled stars - `2` → "★★", `3.5` → "★★★½". Empty for unrated. */
    fun stars(rating: Double?): String {
      rating ?: return ""
      // This truncates, so 3.9 gives three stars plus a half.
      val whole = rating.toInt()
      val half = if (rating % 1 >= 0.5) "½" else ""
      return "★".repeat(whole) + half
    }

    // Narrow: only the latest film.
    if (!ui.wide) {
      val film = films.first()
      Header(title(source, obj))
      Row(
        modifier = GlanceModifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Column(modifier = GlanceModifier.defaultWeight()) {
          Text(
            film.s("title") ?: "",
            style = TextStyle(fontWeight = FontWeight.Bold),
            maxLines = 2,
          )
          // `optDouble` gives NaN for a missing or non-numeric rating, which becomes null and so
          // no stars.
          Text(stars(film.optDouble("rating").takeUnless { it.isNaN() }))
        }
      }
      return
    }
    Header(title(source, obj), obj.s("username"))
    // Films per row: 60dp each after 28dp of padding, 2 to 6, with 6dp between them.
    val windowSize = ((ui.size.width.value - 28) / 60).toInt().coerceIn(2, 6)
    // Width per film after the gaps, e.g. a 250dp widget: (250 - 28) / 60 = 3 films, then (222 - 2
    // × 6) / 3 = 70dp each.
    val coverWsafe = ((ui.size.width.value - 28 - (windowSize - 1) * 6) / windowSize).dp
    val budget = (ui.size.height - 70.dp).coerceAtLeast(40.dp)
    // Titles are also capped at two thirds of the height left after 70dp. A 110dp-tall widget hits
    // the 40dp floor, so titles get about 26.7dp.
    val coverW = minOf(coverWsafe, budget * 2f / 3f)
    Row(modifier = GlanceModifier.fillMaxWidth()) {
      films.take(windowSize).forEachIndexed { i, film ->
        if (i > 0) Spacer(GlanceModifier.width(6.dp))
        Column(modifier = GlanceModifier.width(coverWsafe)) {
          Text(
            film.s("title") ?: "",
            modifier = GlanceModifier.width(coverW),
            maxLines = 2,
          )
          T(
            stars(film.optDouble("rating").takeUnless { it.isNaN() }),
            size = 11.sp,
            color = ui.muted,
            maxLines = 1,
          )
        }
      }
    }
  }

  // ── Mood ───────────────────────────────────────────────────────────────────

  /**
   * Mood. Without a usable payload an empty state is shown; otherwise a header with when the mood
   * was set, the mood row, and the personal note underneath when there's room for it.
   */
  @Composable
  private fun Mood(
    scope: ColumnScope,
    source: Source,
    obj: JSONObject,
  ) {
    val ui = localUi.current
    val mood = obj.optJSONObject("mood")
    // `ok` counts as true when absent. A failed mood still renders if it carries a base mood.
    if (mood == null || (!mood.optBoolean("ok", true) && mood.s("base") == null)) {
      return Empty(
        scope,
        source,
        obj,
        mood?.s("error") ?: "Connect imood in Bradevex to show your mood.",
      )
    }
    Header(title(source, obj), mood.s("set_ago"))
    Row(
      modifier = GlanceModifier.fillMaxWidth(),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(
        mood.s("base") ?: "",
        style = TextStyle(fontSize = 18.sp, fontWeight = FontWeight.Bold),
        maxLines = 1,
      )
    }
    val personal = mood.s("personal")
    // The note needs a tall widget or one that isn't small.
    if (personal != null && (ui.tall || !ui.small)) {
      Gap(6.dp)
      T(
        "“$personal”",
        size = 12.sp,
        color = ui.muted,
        maxLines = 3,
      )
    }
  }

  // ── Recent ─────────────────────────────────────────────────────────────────

  /** Recent listens: as many rows as the height fits, 1 to 6. */
  @Composable
  private fun Recent(
    scope: ColumnScope,
    source: Source,
    obj: JSONObject,
  ) {
    val ui = localUi.current
    val tracks = obj.optJSONArray("tracks").objects(10)
    if (tracks.isEmpty()) return Empty(
      scope,
      source,
      obj,
      "Connect Last.fm or ListenBrainz in Bradevex to show your recent songs.",
    )
    Header(
      title(source, obj),
    )
    // A small widget reserves 20dp, otherwise 50dp, at 44dp per row. For example, a 200dp
    // non-small widget shows (200 - 50) / 44 = 3 rows.
    val windowSizeRows = ((ui.size.height.value - (if (ui.small) 20 else 50)) / 44).toInt().coerceIn(1, 6)
    tracks.take(windowSizeRows).forEachIndexed { i, t ->
      if (i > 0) Gap(5.dp)
      Row(modifier = GlanceModifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = GlanceModifier.defaultWeight()) {
          Text(
            t.s("title") ?: "",
            style = TextStyle(fontWeight = FontWeight.Bold),
            maxLines = 1,
          )
          T(t.s("artist") ?: "", size = 12.sp, color = ui.muted, maxLines = 1)
        }
      }
    }
  }

  // ── Friends - who's online, statuses, who's around ─────────────────────────

  @Composable
  private fun Friends(
    scope: ColumnScope,
    source: Source,
    obj: JSONObject,
  ) {
    val ui = localUi.current
    val friends = obj.optJSONArray("friends").objects(50)
    // A friend with no status counts as offline.
    val online = friends.filter { (it.s("status") ?: "offline") != "offline" }
    if (friends.isEmpty()) return Empty(scope, source, obj, "Add friends on Bradevex to see who's around.")
    // The online count, with a strip of faces under it unless the config turns them off.
    if (source.type == "friendsonline" || !ui.tall) {
      Header(
        title(source, obj),
      )
      Row(verticalAlignment = Alignment.Bottom) {
        Text(
          "${online.size}",
          style = TextStyle(fontSize = 28.sp, fontWeight = FontWeight.Bold),
        )
        T(" of ${friends.size} online", size = 12.sp, color = ui.muted, maxLines = 1)
      }
      val config = obj.optJSONObject("config")
      // Faces show unless `show_faces` is explicitly false. A missing config or key keeps them on.
      val showFaces = config?.optBoolean("show_faces", true) != false
      if (!showFaces || online.isEmpty()) return
      Gap(4.dp)
      // One face per 32dp, e.g. 150dp wide → 122 / 32 = 3 faces.
      val maxFaces = ((ui.size.width.value - 28) / 32).toInt().coerceIn(1, 8)
      Row {
        online.take(maxFaces).forEachIndexed { i, friend ->
          if (i > 0) Spacer(GlanceModifier.width(8.dp))
          Text(
            (friend.s("name") ?: "?").take(1),
            style = TextStyle(fontWeight = FontWeight.Bold),
          )
        }
      }
      return
    }
    Header(
      title(source, obj),
      "${online.size} online",
    )
    // Online friends first, then the rest - one list, not two sections.
    val offline = friends.filter { it !in online }
    val ordered = online + offline
    // For example, a 250dp-tall widget gives (250 - 50) / 40 = 5 rows.
    val maxRows = ((ui.size.height.value - 50) / 40).toInt().coerceIn(1, 8)
    // Inside this loop `obj` is the friend entry, not the widget payload.
    for (obj in ordered.take(maxRows)) {
      Row(
        modifier = GlanceModifier
          .fillMaxWidth()
          .padding(vertical = 3.dp)
          .then(ui.open(obj.s("page_url"))),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(obj.s("name") ?: "", modifier = GlanceModifier.defaultWeight(), maxLines = 1)
        T(obj.s("status") ?: "offline", size = 12.sp, color = ui.muted, maxLines = 1)
      }
    }
  }
}
