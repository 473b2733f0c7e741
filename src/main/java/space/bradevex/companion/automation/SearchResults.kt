/*
 * Draws the drop-down under the search bar from the activity's searchError and results: an error
 * line, a notice when the list is empty, one row for each result, and always the privacy note. As
 * an extension of the activity, it reads and writes the activity's public state directly. Tapping
 * a row hides the list, names the place if no name was typed, and moves the pin through setPin
 * with zoom.
 */
package space.bradevex.companion.automation

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.osmdroid.util.GeoPoint

/** Search results (or why there are none), and the fine-print privacy note. */
@Composable
fun PlacePickerActivity.SearchResults() {
    val error = searchError.value
    val found = results.value
    val activity = this
    // The height is capped at 280 dp, so a long list scrolls inside the search surface and does
    // not push it down the screen.
    Column(
        Modifier
            .heightIn(max = 280.dp)
            .verticalScroll(rememberScrollState())
            .padding(vertical = 6.dp)
    ) {
        if (error != null) {
            Text(
                error,
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // An empty list means the search succeeded but matched nothing; a null list draws no rows
        // at all.
        if (found != null && found.isEmpty()) {
            Text(
                "Nothing found. Try the street and town.",
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                style = MaterialTheme.typography.bodyMedium
            )
        }
        found?.forEach { r ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable {
                        // A null list closes the area, unless the search field still has focus.
                        activity.results.value = null
                        // Name the place after the first part of the address if no name was typed.
                        if (activity.name.value.isBlank())
                            // For example, a result named "Baker Street, London" gives "Baker
                            // Street"; the part is trimmed and cut to 40 characters.
                            activity.name.value = r.name.substringBefore(',').trim().take(40)
                        activity.setPin(GeoPoint(r.lat, r.lng), zoomIn = true)
                    }
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Icon(
                    Icons.Filled.Place, null, Modifier.size(20.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    r.name,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // The note is drawn every time this area shows, with or without results.
        Text(
            "Searching sends what you type, and the map area on screen so nearby places come first, to OpenStreetMap's search (Nominatim). Your places stay on this phone.",
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
