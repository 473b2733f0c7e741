/*
 * Lets the user choose a place on an osmdroid map, give it a name and a radius, and store it
 * through Places.add or Places.update. The activity's Compose state holders are what the UI reads.
 * setPin and setRadius write that state and then copy it into the overlay and the map, but those
 * exist only after AndroidView has called mapView. onCreate loads the place being edited, or for a
 * new place starts a background location lookup. That lookup and search run on daemon threads and
 * post their results back with runOnUiThread. Screen lays out the map pane and the panel, and
 * shows the coordinates dialog when asked.
 */
package space.bradevex.companion.automation

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Pin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import space.bradevex.companion.Prefs
import space.bradevex.companion.R
import space.bradevex.companion.brand

/**
 * Picks a place on the map: drop or drag the pin, or search, or type coordinates; then name it,
 * set its radius and save. Started with [EXTRA_PLACE] it edits that place instead.
 */
class PlacePickerActivity : ComponentActivity() {

    companion object {
        /** The id of the place to edit; without it a new place is added. */
        const val EXTRA_PLACE = "place"
    }

    /**
     * The name shown in the panel; a picked search result also fills it in, but only while it is
     * blank.
     */
    val name = mutableStateOf("")
    /**
     * In metres; 150 is the starting value for a new place, and the slider keeps later values
     * within Places.MIN_RADIUS..MAX_RADIUS.
     */
    val radius = mutableIntStateOf(150)
    /**
     * Null until a pin is placed; while it is null, Fit and Save are disabled and save() does
     * nothing.
     */
    val pin = mutableStateOf<GeoPoint?>(null)
    /** Null hides the list; empty says nothing was found. */
    val results = mutableStateOf<List<PlaceMap.Found>?>(null)
    /**
     * Cleared at the start of each search and set only when PlaceMap.search returns null.
     */
    val searchError = mutableStateOf<String?>(null)
    private val query = mutableStateOf("")
    /**
     * True while the search field has focus, which keeps the results area open even with no
     * results.
     */
    private val searching = mutableStateOf(false)
    /**
     * Whether CoordinatesDialog is shown.
     */
    private val coordinates = mutableStateOf(false)
    /**
     * The place found by the EXTRA_PLACE id; it stays null for a new place, and also when no
     * stored place has that id.
     */
    private var editing: Places.Place? = null
    /**
     * Both are set by mapView when AndroidView creates the view; before then, setPin and setRadius
     * update only the state.
     */
    private var map: MapView? = null
    private var overlay: PlacePickerOverlay? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // osmdroid reads its configuration when a MapView is made, so it is set first.
        PlaceMap.configure(this)
        // An id that matches no stored place leaves editing null, so the activity adds a new
        // place.
        editing = intent.getStringExtra(EXTRA_PLACE)?.let { id -> Places.list(this).firstOrNull { it.id == id } }
        editing?.let {
            name.value = it.name
            radius.intValue = it.radius
            pin.value = GeoPoint(it.lat, it.lng)
        }
        // A new place starts where the phone is; finding that may block, so it runs off the main
        // thread, and a pin dropped meanwhile wins.
        if (editing == null) thread(isDaemon = true) {
            // The last known fix is tried first, then a current one; if both are null the thread
            // ends and the map stays at the world view.
            val here = Places.lastKnown(this) ?: Places.currentLocation(this) ?: return@thread
            // The state and the map are touched only on the main thread; the null check keeps a
            // pin the user placed during the lookup.
            runOnUiThread { if (pin.value == null) setPin(GeoPoint(here.latitude, here.longitude), zoomIn = true) }
        }

        setContent {
            MaterialTheme {
                Screen()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // map is null until the first composition, so these lifecycle calls are skipped before
        // then.
        map?.onResume()
    }

    override fun onPause() {
        map?.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        map?.onDetach()
        super.onDestroy()
    }

    /** Moves the pin, and the map to it; zoomIn also zooms in close enough to see the street. */
    fun setPin(p: GeoPoint, zoomIn: Boolean) {
        // The state is written first, so the panel shows the coordinates even before the map
        // exists; mapView later centres on this value.
        pin.value = p
        val m = map ?: return
        overlay?.pin = p
        // The zoom only rises: at 12 it goes to 16, at 18 it stays at 18, and null keeps the
        // current zoom while panning.
        m.controller.animateTo(p, if (zoomIn) maxOf(m.zoomLevelDouble, 16.0) else null, null)
        m.invalidate()
    }

    private fun setRadius(r: Int) {
        // The slider calls this on every move, so the overlay's circle follows the thumb and
        // invalidate redraws it.
        radius.intValue = r
        overlay?.radius = r.toDouble()
        map?.invalidate()
    }

    /** Zooms the map so the whole circle shows. */
    fun fitCircle() {
        val p = pin.value ?: return
        // PlaceMap.around gives the box around the pin for the radius in metres; true animates the
        // zoom.
        map?.zoomToBoundingBox(PlaceMap.around(p, radius.intValue.toDouble()), true)
    }

    fun save() {
        val p = pin.value ?: return
        val e = editing
        // Editing keeps the place's id and overwrites its fields; otherwise a new place is added.
        // Either way the activity then closes.
        if (e != null) Places.update(this, e.id, name.value, p.latitude, p.longitude, radius.intValue)
        else Places.add(this, name.value, p.latitude, p.longitude, radius.intValue)
        finish()
    }

    /** Searches off the main thread, near what the map shows. */
    private fun search() {
        // The query, the visible map area and the search URL are read on the main thread before
        // the worker starts; near is null if the map has not been created yet.
        val q = query.value
        val near = map?.boundingBox
        val base = Prefs(this).searchUrl
        searchError.value = null
        thread(isDaemon = true) {
            val found = PlaceMap.search(base, q, near)
            runOnUiThread {
                // A null result means the lookup failed, so the error shows and results becomes
                // null, which hides the list; an empty list means nothing matched.
                searchError.value = if (found == null) "Search didn't work. Check the connection and try again." else null
                results.value = found
            }
        }
    }

    /**
     * This is the AndroidView factory; it builds the view once and stores it, together with its
     * overlay, in the activity's fields.
     */
    private fun mapView(ctx: Context): MapView = MapView(ctx).apply {
        setTileSource(TileSourceFactory.MAPNIK)
        setMultiTouchControls(true)
        zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
        overlayManager.tilesOverlay.setColorFilter(PlaceMap.darkTiles())
        minZoomLevel = 3.0
        // The overlay is given the screen density and the brand colour; dragging the pin writes
        // only pin.value, so the map does not pan.
        val o = PlacePickerOverlay(resources.displayMetrics.density, brand.toArgb()) { p, _ -> pin.value = p }
        // The place being edited is left out of the other places, so it is drawn only as the
        // movable pin.
        o.others = Places.list(ctx).filter { it.id != editing?.id }
        o.radius = radius.intValue.toDouble()
        o.pin = pin.value
        overlays.add(o)
        // With a pin, the map opens at street zoom centred on it; without one, it opens at the
        // world view until the location lookup or the user places a pin.
        controller.setZoom(if (pin.value != null) 16.0 else 3.0)
        pin.value?.let { controller.setCenter(it) }
        map = this
        this@PlacePickerActivity.overlay = o
    }

    @Composable
    internal fun Screen() {
        // The two children are passed in this order, map pane then panel, and
        // PlacePickerMeasurePolicy decides their sizes and positions.
        Layout(
            content = {
                MapPane()
                Panel()
            },
            modifier = Modifier.fillMaxSize(),
            measurePolicy = PlacePickerMeasurePolicy,
        )
        // The dialog is outside the Layout, so the measure policy never sees it.
        if (coordinates.value) CoordinatesDialog()
    }

    /** The map with the search bar over its top and the attribution at its foot. */
    @Composable
    private fun MapPane() {
        val clearFocus = ClearFocus(LocalFocusManager.current)
        Box(Modifier.fillMaxSize()) {
            AndroidView(factory = ::mapView, modifier = Modifier.fillMaxSize())
            Surface(
                modifier = Modifier.fillMaxWidth().padding(12.dp),
                shape = RoundedCornerShape(24.dp),
                shadowElevation = 3.dp,
            ) {
                Column {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = PlacePickerBack(this@PlacePickerActivity)) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                        }
                        // Gaining focus sets searching, which opens the results area; losing it
                        // clears searching again.
                        OutlinedTextField(
                            value = query.value,
                            onValueChange = { query.value = it },
                            modifier = Modifier.weight(1f).onFocusChanged { searching.value = it.isFocused },
                            placeholder = { Text("Search for a place") },
                            singleLine = true,
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(onSearch = { search(); clearFocus() }),
                        )
                        IconButton(onClick = { coordinates.value = true }) {
                            Icon(Icons.Filled.Pin, stringResource(R.string.place_picker_coordinates_title))
                        }
                    }
                    // The results area stays open while any one of these holds: the field has
                    // focus, there is a result list, or there is an error.
                    if (searching.value || results.value != null || searchError.value != null) SearchResults()
                }
            }
            Text(
                PlaceMap.ATTRIBUTION,
                Modifier
                    .align(Alignment.BottomEnd)
                    .background(Color(0x99000000))
                    .clickable { runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(PlaceMap.COPYRIGHT_URL))) } }
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                color = Color.White,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }

    /** Name, radius and the buttons. */
    @Composable
    private fun Panel() {
        val clearFocus = ClearFocus(LocalFocusManager.current)
        Surface(tonalElevation = 2.dp) {
            Column(
                Modifier.verticalScroll(rememberScrollState()).padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(if (editing != null) "Edit place" else "New place", style = MaterialTheme.typography.titleMedium)
                // Shows the pin's formatted coordinates, or a hint while there is no pin.
                Text(
                    pin.value?.let { PlaceMap.format(it.latitude, it.longitude) }
                        ?: "Tap the map where the place is, or search for it.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Name") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { clearFocus() }),
                )
                Text("Radius: ${radius.intValue} m", style = MaterialTheme.typography.bodyMedium)
                Slider(
                    value = radius.intValue.toFloat(),
                    onValueChange = { setRadius(it.roundToInt()) },
                    valueRange = Places.MIN_RADIUS.toFloat()..Places.MAX_RADIUS.toFloat(),
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = PlacePickerCancel(this@PlacePickerActivity)) {
                        Text(stringResource(R.string.cancel))
                    }
                    Spacer(Modifier.weight(1f))
                    OutlinedButton(onClick = PlacePickerFitCircle(this@PlacePickerActivity), enabled = pin.value != null) {
                        Text("Fit")
                    }
                    Button(onClick = PlacePickerSave(this@PlacePickerActivity), enabled = pin.value != null) {
                        Text("Save")
                    }
                }
            }
        }
    }

    /** Typed or pasted coordinates; Go stays off until they parse. */
    @Composable
    private fun CoordinatesDialog() {
        // The dialog leaves the composition when it closes, so each opening starts again from the
        // current pin, or from empty text.
        val field = remember {
            mutableStateOf(TextFieldValue(pin.value?.let { PlaceMap.format(it.latitude, it.longitude) } ?: ""))
        }
        val text = field.value.text
        // The text is parsed again on each recomposition, and the result is handed to both the Go
        // button and the field.
        val parsed = Places.parseCoordinates(text)
        val close = { coordinates.value = false }
        AlertDialog(
            onDismissRequest = close,
            confirmButton = { CoordinatesGoButton(parsed, this, close) },
            dismissButton = { CoordinatesCancelButton(close) },
            title = { Text(stringResource(R.string.place_picker_coordinates_title)) },
            text = { CoordinatesField(text, parsed, field) },
        )
    }
}
