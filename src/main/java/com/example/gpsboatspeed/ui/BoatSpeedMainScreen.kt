/*
 * Renders the tracker's main screen from values and callbacks supplied by the caller. Until
 * location access is granted it shows only a permission prompt. After that it shows a speed card,
 * a map with the user's marker, an optional target marker and the recorded track, a
 * distance-and-bearing readout toward the target, and a bottom row of record, track and quit
 * buttons. The screen keeps only view state of its own: which dialog or menu is open, the name
 * typed for a save, the location waiting for delete confirmation, and whether the camera follows
 * the user. Every data change goes back through the on... callbacks. The map camera state and the
 * following flag are created here and shared with the speed card, so both read and write the same
 * objects. Below the main composable are MutableState accessors and standalone dialog pieces that
 * act on state holders passed in by reference.
 */
package com.example.gpsboatspeed.ui

import android.location.Location
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.gpsboatspeed.data.SavedLocation
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraMoveStartedReason
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapType
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.MarkerState
import com.google.maps.android.compose.Polyline
import com.google.maps.android.compose.rememberMarkerState
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Draws the whole screen from read-only inputs, so a change appears only when the caller
 * recomposes it with new arguments. distanceToTarget is in meters, while targetDistanceKm is in
 * kilometers. bearingToTarget is in degrees and may be negative; the overlay folds it into 0..360
 * before showing it. The dialog flags use plain remember and so reset when the activity is
 * recreated. The camera position uses rememberSaveable and survives recreation.
 */
@Composable
fun BoatSpeedScreen(
    modifier: Modifier = Modifier,
    speed: Double,
    isTracking: Boolean,
    locationPermissionGranted: Boolean,
    lastLocation: Location?,
    gpsAccuracy: Float,
    isRecording: Boolean,
    trackPoints: List<Location>,
    showTrack: Boolean,
    mapType: MapType,
    isDarkTheme: Boolean,
    totalDistance: Double,
    startTime: Long,
    targetDistanceKm: Double,
    targetTimeMin: Double,
    targetPaceMinKm: Double,
    userEnteredLocator: String,
    enteredLat: String,
    enteredLon: String,
    latDirection: String,
    lonDirection: String,
    locatorLatLng: LatLng?,
    distanceToTarget: Double, // In meters
    bearingToTarget: Float,
    onToggleRecording: () -> Unit,
    onToggleTrack: () -> Unit,
    onSetMapType: (MapType) -> Unit,
    onToggleTheme: () -> Unit,
    onRequestPermission: () -> Unit,
    onTerminate: () -> Unit,
    onTakeScreenshot: () -> Unit,
    onLocatorEntered: (String) -> Unit,
    onTargetCoordsChanged: (String, String, String, String) -> Unit,
    savedLocations: List<SavedLocation>,
    onLoadSavedLocation: (SavedLocation) -> Unit,
    onSaveCurrentTarget: (String) -> Unit,
    onDeleteSavedLocation: (SavedLocation) -> Unit,
    onSaveCurrentLocation: (String) -> Unit,
    onClearTarget: () -> Unit
) {
    // Rebuilt from the current theme colors on every recomposition, so a theme toggle repaints the
    // background with no extra state.
    val gradient = Brush.verticalGradient(
        colors = listOf(
            MaterialTheme.colorScheme.background,
            MaterialTheme.colorScheme.surface
        )
    )

    // Scope bound to this composable's lifetime; coroutines the speed card launches with it are
    // cancelled when the screen leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // The Saver keeps camera target and zoom across configuration changes. A freshly created state
    // starts at the library's default position with zoom 0, so the first follow animation below
    // switches to zoom 15.
    val cameraPositionState = rememberSaveable(saver = CameraPositionState.Saver) {
        CameraPositionState()
    }

    // Following starts on. It is switched off by a map gesture or the locator's Go key, and
    // toggled by the location button. The speed card gets the state itself.
    val isFollowingUserState = remember { mutableStateOf(true) }
    // A delegated var over the same MutableState object that is passed to the card. A write made
    // here or inside the card is seen by both, and it re-keys the camera effect below.
    var isFollowingUser by isFollowingUserState
    // Each flag below opens one dialog or menu while true. Every confirm, cancel and outside-tap
    // path sets its own flag back to false.
    var showStopRecordingDialog by remember { mutableStateOf(false) }
    var showTerminateDialog by remember { mutableStateOf(false) }
    var showMapSettings by remember { mutableStateOf(false) }
    var showSaveLocationDialog by remember { mutableStateOf(false) }
    var showLoadLocationDialog by remember { mutableStateOf(false) }
    // A non-null value both opens the delete confirmation and carries the location to delete. The
    // dialog reads it with !! only inside the non-null check.
    var locationToDelete by remember { mutableStateOf<SavedLocation?>(null) }
    // Holds the name typed in the save dialog. Save and Cancel clear it, but an outside-tap
    // dismissal keeps it, so the old text reappears the next time the dialog opens.
    var newLocationId by remember { mutableStateOf("") }

    // This dialog is opened only from the Record button while isRecording is true, so confirming
    // toggles the recording off. The callback runs before the flag is cleared.
    if (showStopRecordingDialog) {
        AlertDialog(
            onDismissRequest = { showStopRecordingDialog = false },
            confirmButton = {
                Button(onClick = {
                    onToggleRecording()
                    showStopRecordingDialog = false
                }) { Text("Stop and Save") }
            },
            dismissButton = {
                Button(onClick = { showStopRecordingDialog = false }) { Text("Cancel") }
            },
            title = { Text("Stop Recording?") },
            text = { Text("Are you sure you want to stop recording? The current track will be saved.") }
        )
    }

    // The flag is reset before onTerminate runs, so the dialog state is already closed when
    // control passes to the caller's quit handling.
    if (showTerminateDialog) {
        AlertDialog(
            onDismissRequest = { showTerminateDialog = false },
            confirmButton = {
                Button(onClick = {
                    showTerminateDialog = false
                    onTerminate()
                }) { Text("Quit") }
            },
            dismissButton = {
                Button(onClick = { showTerminateDialog = false }) { Text("Cancel") }
            },
            title = { Text("Quit Application?") },
            text = { Text("Are you sure you want to quit the application?") }
        )
    }

    // Deletion takes two steps: the trash icon in the load dialog only sets locationToDelete, and
    // this dialog performs the delete. The load dialog stays open underneath, so after Delete or
    // Cancel the user is back at the list. The list changes only once the caller passes a new
    // savedLocations.
    if (locationToDelete != null) {
        AlertDialog(
            onDismissRequest = { locationToDelete = null },
            confirmButton = {
                Button(onClick = {
                    onDeleteSavedLocation(locationToDelete!!)
                    locationToDelete = null
                }) { Text("Delete") }
            },
            dismissButton = {
                Button(onClick = { locationToDelete = null }) { Text("Cancel") }
            },
            title = { Text("Delete location?") },
            text = {
                Text(
                    "Delete the saved target ${locationToDelete!!.id}?"
                )
            }
        )
    }

    // Both save buttons share one name field. Which data is stored under that name is decided by
    // the caller: the target through onSaveCurrentTarget, or the current position through
    // onSaveCurrentLocation.
    if (showSaveLocationDialog) {
        AlertDialog(
            onDismissRequest = { showSaveLocationDialog = false },
            confirmButton = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // isNotBlank disables saving for an empty name or one made only of whitespace.
                    // For example, "  " keeps both buttons disabled, while " A" enables them.
                    Button(
                        modifier = Modifier.fillMaxWidth(),
                        enabled = newLocationId.isNotBlank(),
                        onClick = {
                            onSaveCurrentTarget(newLocationId)
                            newLocationId = ""
                            showSaveLocationDialog = false
                        }
                    ) { Text("Save target") }
                    // Same enable rule and the same reset order as the target button: callback,
                    // then clear the name, then close.
                    Button(
                        modifier = Modifier.fillMaxWidth(),
                        enabled = newLocationId.isNotBlank(),
                        onClick = {
                            onSaveCurrentLocation(newLocationId)
                            newLocationId = ""
                            showSaveLocationDialog = false
                        }
                    ) { Text("Save current location") }
                }
            },
            dismissButton = {
                Button(onClick = {
                    newLocationId = ""
                    showSaveLocationDialog = false
                }) { Text("Cancel") }
            },
            title = { Text("Save location") },
            text = {
                OutlinedTextField(
                    value = newLocationId,
                    onValueChange = { newLocationId = it },
                    label = { Text("Name") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        )
    }

    // There is no confirm button. Picking an entry loads it and closes the dialog in one tap, and
    // Cancel or an outside tap closes it without loading.
    if (showLoadLocationDialog) {
        AlertDialog(
            onDismissRequest = { showLoadLocationDialog = false },
            confirmButton = {},
            dismissButton = {
                Button(onClick = { showLoadLocationDialog = false }) { Text("Cancel") }
            },
            title = { Text("Load location") },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // An empty list shows a single message instead of rows, so the dialog never
                    // opens blank.
                    if (savedLocations.isEmpty()) {
                        Text("No saved target")
                    } else {
                        // Entries appear in the order the caller gives. A blank id is shown as a
                        // one-based fallback label; for example, the third entry with id " " reads
                        // "Target #3". The label is for display only, and the SavedLocation handed
                        // to the callbacks is unchanged.
                        savedLocations.forEachIndexed { index, location ->
                            val name = location.id.ifBlank { "Target #${index + 1}" }
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // weight(1f) gives the name all the row width the icon does not
                                // need, so the delete icon stays at the right edge even for long
                                // names.
                                TextButton(
                                    onClick = {
                                        onLoadSavedLocation(location)
                                        showLoadLocationDialog = false
                                    },
                                    modifier = Modifier.weight(1f)
                                ) { Text(name) }
                                // Only marks the row for deletion. The confirmation dialog above
                                // does the actual delete.
                                IconButton(onClick = { locationToDelete = location }) {
                                    Icon(
                                        painter = painterResource(android.R.drawable.ic_menu_delete),
                                        contentDescription = "Delete target"
                                    )
                                }
                            }
                        }
                    }
                }
            }
        )
    }

    // Stop following on user gesture
    LaunchedEffect(cameraPositionState.isMoving) {
        // The effect restarts whenever isMoving flips. Only a move started by a gesture turns
        // following off, so moves begun by this screen's own animate calls do not cancel
        // following.
        if (cameraPositionState.isMoving && 
            cameraPositionState.cameraMoveStartedReason == CameraMoveStartedReason.GESTURE) {
            isFollowingUser = false
        }
    }

    // Sizes are read in dp from the current configuration, so they change after rotation or a
    // window resize.
    val configuration = LocalConfiguration.current
    val screenHeight = configuration.screenHeightDp.dp
    val screenWidth = configuration.screenWidthDp.dp
    // Example: a 600x400 dp window is small because its height is under 640, but it is not tiny
    // because 600 ≥ 500 and 400 ≥ 320.
    val isSmall = screenHeight < 640.dp || screenWidth < 360.dp
    // The tiny thresholds are tighter than the small ones, so any tiny screen is also small. Tiny
    // screens drop the title and footer text to leave room for the map.
    val isTiny = screenHeight < 500.dp || screenWidth < 320.dp

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(gradient)
    ) {
        // Outer padding shrinks from 8 to 4 dp on small screens. The same small-screen switch
        // scales spacers, button heights, icon sizes and fonts throughout the screen.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(if (isSmall) 4.dp else 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top
        ) {
            if (!isTiny) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = if (isSmall) 4.dp else 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Center
                ) {
                    Text(
                        text = "RaDAR Sport Tracker v 11.2",
                        style = if (isSmall) MaterialTheme.typography.titleSmall else MaterialTheme.typography.titleMedium,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // Without permission only the prompt card is composed. The map, the camera effect, the
            // overlays and the bottom buttons are skipped entirely, so no location work runs in
            // the UI.
            if (!locationPermissionGranted) {
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Card(
                        elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
                    ) {
                        Column(
                            modifier = Modifier.padding(16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text("Location permission is required to measure speed.")
                            Spacer(modifier = Modifier.height(8.dp))
                            Button(onClick = onRequestPermission) {
                                Text("Grant Permission")
                            }
                        }
                    }
                }
            } else {
                // weight(1f) gives this column all height left over after the title and bottom
                // row. The map box inside then takes whatever remains after the card.
                Column(
                    modifier = Modifier
                        .weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top
                ) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(
                            containerColor = MaterialTheme.colorScheme.surface
                        ),
                        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
                    ) {
                        // Receives the shared camera state, coroutine scope and following
                        // MutableState, so any camera move or following change it makes acts on
                        // the same objects this screen reads. The other values pass through
                        // unchanged.
                        BoatSpeedCardContent(
                            isSmallScreen = isSmall,
                            isVerySmallScreen = isTiny,
                            speed = speed,
                            gpsAccuracy = gpsAccuracy,
                            lastLocation = lastLocation,
                            enteredLat = enteredLat,
                            onTargetCoordsChanged = onTargetCoordsChanged,
                            enteredLon = enteredLon,
                            latDirection = latDirection,
                            lonDirection = lonDirection,
                            locatorLatLng = locatorLatLng,
                            scope = coroutineScope,
                            cameraPositionState = cameraPositionState,
                            userEnteredLocator = userEnteredLocator,
                            onLocatorEntered = onLocatorEntered,
                            isFollowingUser = isFollowingUserState,
                            isRecording = isRecording,
                            startTime = startTime,
                            totalDistance = totalDistance,
                            targetDistanceKm = targetDistanceKm,
                            targetTimeMin = targetTimeMin,
                            targetPaceMinKm = targetPaceMinKm
                        )
                    }
                    Spacer(modifier = Modifier.height(if (isSmall) 4.dp else 8.dp))
                    // One remembered MarkerState is reused for the user's marker, and the effect
                    // below moves it on every fix instead of creating a new marker each time.
                    val markerState = rememberMarkerState()

                    // Update Map Camera on Location Change
                    lastLocation?.let { loc ->
                        LaunchedEffect(loc, locatorLatLng, bearingToTarget, isFollowingUser, distanceToTarget) {
                            // The effect restarts on a new fix, a target change, a new bearing or
                            // distance, or a follow toggle. Restarting cancels any animation still
                            // running under the previous keys. The marker is moved first, so it
                            // tracks the user even when following is off.
                            markerState.position = LatLng(loc.latitude, loc.longitude)

                            if (isFollowingUser) {
                                val currentZoom = cameraPositionState.position.zoom
                                // A zoom below 10 counts as not yet chosen and becomes 15. Any
                                // zoom of 10 or more is kept, so a user's own pinch survives
                                // follow updates. For example, 12.5 stays 12.5 and 4 becomes 15.
                                var targetZoom = if (currentZoom < 10f) 15f else currentZoom

                                // If we have a target and we are close, zoom in.
                                val targetPos = locatorLatLng
                                // Within 50 m of a target, the camera centers on the target at
                                // zoom 18 instead of on the user. For example, 30 m away gives the
                                // target at zoom 18. At 51 m, or with no target, the camera
                                // follows the user at the kept zoom.
                                if (targetPos != null && distanceToTarget <= 50.0) {
                                    targetZoom = 18f

                                    cameraPositionState.animate(
                                        CameraUpdateFactory.newCameraPosition(
                                            CameraPosition.builder()
                                                .target(targetPos)
                                                .zoom(targetZoom)
                                                .build()
                                        )
                                    )
                                } else {
                                    // Follow user as usual
                                    cameraPositionState.animate(
                                        CameraUpdateFactory.newCameraPosition(
                                            CameraPosition.builder()
                                                .target(LatLng(loc.latitude, loc.longitude))
                                                .zoom(targetZoom)
                                                .build()
                                        )
                                    )
                                }
                            }
                        }
                    }

                    // weight(1f) lets the map box fill the column's remaining height below the
                    // card and spacer.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        contentAlignment = Alignment.Center
                    ) {
                        // Children draw in order: user marker, target marker, then the track
                        // polyline. The overlays that follow the GoogleMap call in this Box are
                        // drawn on top of the map.
                        GoogleMap(
                            modifier = Modifier.fillMaxSize(),
                            cameraPositionState = cameraPositionState,
                            properties = MapProperties(mapType = mapType)
                        ) {
                            if (lastLocation != null) {
                                // Shown only after the first fix, because until then the
                                // remembered marker state has never been positioned by the effect.
                                Marker(state = markerState, title = "Me")
                            }
                            if (locatorLatLng != null) {
                                // A new MarkerState is built on every recomposition, so the marker
                                // always sits at the current locatorLatLng. Its title is the
                                // locator text as the user entered it.
                                Marker(state = MarkerState(position = locatorLatLng), title = userEnteredLocator)
                            }
                            if (showTrack && trackPoints.isNotEmpty()) {
                                // Requires showTrack and at least one point. The whole point list
                                // is converted to LatLng on each recomposition, so the work grows
                                // with the length of the track.
                                Polyline(points = trackPoints.map { LatLng(it.latitude, it.longitude) })
                            }
                        }

                        // "Radar Find" Overlay
                        if (locatorLatLng != null) {
                            // Adding 360 before the remainder turns negative bearings positive.
                            // For example, -90 gives 270 % 360 = 270, and 405 gives 765 % 360 =
                            // 45.
                            val effectiveBearing = (bearingToTarget + 360) % 360
                            
                            // More than 1000 m shows kilometers with one decimal, otherwise whole
                            // meters. For example, 1520 shows "1.5km" and exactly 1000 shows
                            // "1000m". 999.6 rounds up to "1000m". Locale.US keeps the decimal
                            // point a dot whatever the device language is.
                            val distText = if (distanceToTarget > 1000) {
                                String.format(Locale.US, "%.1fkm", distanceToTarget / 1000)
                            } else {
                                String.format(Locale.US, "%.0fm", distanceToTarget)
                            }

                            // A translucent pill at the bottom of the map, shown whenever a target
                            // exists and regardless of the following state.
                            Surface(
                                modifier = Modifier
                                    .align(Alignment.BottomCenter)
                                    .padding(bottom = 8.dp),
                                color = Color.Black.copy(alpha = 0.6f),
                                shape = CircleShape
                            ) {
                                // Example output: "1.5km  270°", with the two spaces written into
                                // the format string.
                                Text(
                                    text = String.format(Locale.US, "%s  %.0f\u00B0", distText, effectiveBearing),
                                    color = Color.White,
                                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp)
                                )
                            }

                            // Steer Arrows
                            if (distanceToTarget <= 50.0 && lastLocation != null && lastLocation.hasBearing()) {
                                // Arrows need a fix that carries a bearing, that is, a course over
                                // ground from the platform location. diff is the target bearing
                                // minus that course after normalizeDegree. For example, a target
                                // at 80° with a course of 100° starts as -20 before normalization.
                                val diff = normalizeDegree(bearingToTarget - lastLocation.bearing)
                                
                                // No steering arrows within 3 meters of the target
                                if (distanceToTarget > 3.0) {
                                    // Arrows are drawn only between 3 m exclusive and 50 m
                                    // inclusive; closer than that neither appears. This full-size
                                    // Box overlays the map so each arrow can be aligned to a side
                                    // edge.
                                    Box(modifier = Modifier.fillMaxSize()) {
                                        // Left Arrow
                                        if (diff < -10) {
                                            // Shown when the normalized difference is below -10,
                                            // so a ±10° band counts as on course and shows no
                                            // arrow.
                                            Icon(
                                                painter = painterResource(android.R.drawable.ic_media_previous),
                                                contentDescription = "Steer Left",
                                                modifier = Modifier
                                                    .align(Alignment.CenterStart)
                                                    .size(if (isSmall) 64.dp else 96.dp)
                                                    .padding(start = 16.dp),
                                                tint = Color.Yellow
                                            )
                                        }
                                        // Right Arrow
                                        if (diff > 10) {
                                            // Mirror of the left arrow: shown for a difference
                                            // above 10, on the opposite edge with the same size
                                            // and tint.
                                            Icon(
                                                painter = painterResource(android.R.drawable.ic_media_next),
                                                contentDescription = "Steer Right",
                                                modifier = Modifier
                                                    .align(Alignment.CenterEnd)
                                                    .size(if (isSmall) 64.dp else 96.dp)
                                                    .padding(end = 16.dp),
                                                tint = Color.Yellow
                                            )
                                        }
                                    }
                                }
                            }
                        }

                        // Shown only while tracking has started and no fix has arrived yet. It is
                        // centered over the map by the Box's contentAlignment.
                        if (lastLocation == null && isTracking) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Center
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(if (isSmall) 16.dp else 24.dp)
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    text = "Waiting for GPS...",
                                    color = MaterialTheme.colorScheme.onSurface,
                                    fontSize = if (isSmall) 12.sp else 14.sp,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }

                        // Toolbar in the top-right corner of the map. Every button uses the same
                        // 32/36 dp size switch and a circular background.
                        Row(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .padding(8.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Box {
                                IconButton(
                                    onClick = {
                                        showMapSettings = true
                                    },
                                    modifier = Modifier
                                        .background(Color.Black.copy(alpha = 0.5f), CircleShape)
                                        .size(if (isSmall) 32.dp else 36.dp)
                                ) {
                                    Icon(
                                        painter = painterResource(android.R.drawable.ic_menu_manage),
                                        contentDescription = null
                                    )
                                }
                                // The first item toggles the theme, and the label names the theme
                                // it will switch to. Then comes one item for every MapType
                                // constant, with the current type marked by a check mark. Picking
                                // any item also closes the menu.
                                DropdownMenu(
                                    expanded = showMapSettings,
                                    onDismissRequest = { showMapSettings = false },
                                    modifier = Modifier.background(MaterialTheme.colorScheme.surface)
                                ) {
                                    DropdownMenuItem(
                                        text = { Text(if (isDarkTheme) "Light theme" else "Dark theme") },
                                        onClick = {
                                            onToggleTheme()
                                            showMapSettings = false
                                        }
                                    )
                                    MapType.values().forEach { type ->
                                        DropdownMenuItem(
                                            text = { Text(if (type == mapType) "\u2713 ${type.name}" else type.name) },
                                            onClick = {
                                                onSetMapType(type)
                                                showMapSettings = false
                                            }
                                        )
                                    }
                                }
                            }
                            // Flips the shared following flag. Turning it on re-keys the camera
                            // effect above, so the map recenters on the last fix right away if one
                            // exists.
                            IconButton(
                                onClick = {
                                    isFollowingUser = !isFollowingUser
                                },
                                modifier = Modifier
                                    .background(Color(if (isFollowingUser) 0xFFFF8C00 else 0xFFFFA500), CircleShape)
                                    .size(if (isSmall) 32.dp else 36.dp)
                            ) {
                                Icon(
                                    painter = painterResource(android.R.drawable.ic_menu_mylocation),
                                    contentDescription = null
                                )
                            }
                            // Clearing the target is left entirely to the caller. No confirmation
                            // is asked, unlike quitting or stopping a recording.
                            IconButton(
                                onClick = onClearTarget,
                                modifier = Modifier
                                    .background(MaterialTheme.colorScheme.error.copy(alpha = 0.7f), CircleShape)
                                    .size(if (isSmall) 32.dp else 36.dp)
                            ) {
                                Icon(
                                    painter = painterResource(android.R.drawable.ic_menu_close_clear_cancel),
                                    contentDescription = null
                                )
                            }
                            // Opens the load dialog. Deleting a saved location also starts from
                            // there.
                            IconButton(
                                onClick = { showLoadLocationDialog = true },
                                modifier = Modifier
                                    .background(Color(0xFF4CAF50).copy(alpha = 0.7f), CircleShape)
                                    .size(if (isSmall) 32.dp else 36.dp)
                            ) {
                                Icon(
                                    painter = painterResource(android.R.drawable.ic_menu_revert),
                                    contentDescription = null
                                )
                            }
                            // Opens the save dialog. The name field may still hold text from a
                            // previous outside-tap dismissal.
                            IconButton(
                                onClick = {
                                    showSaveLocationDialog = true
                                },
                                modifier = Modifier
                                    .background(MaterialTheme.colorScheme.secondary.copy(alpha = 0.7f), CircleShape)
                                    .size(if (isSmall) 32.dp else 36.dp)
                            ) {
                                Icon(
                                    painter = painterResource(android.R.drawable.ic_menu_save),
                                    contentDescription = null
                                )
                            }
                            // Taking the screenshot is handled entirely by the caller.
                            IconButton(
                                onClick = onTakeScreenshot,
                                modifier = Modifier
                                    .background(Color.Black.copy(alpha = 0.5f), CircleShape)
                                    .size(if (isSmall) 32.dp else 36.dp)
                            ) {
                                Icon(
                                    painter = painterResource(android.R.drawable.ic_menu_camera),
                                    contentDescription = null
                                )
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(if (isSmall) 4.dp else 8.dp))

                // Three buttons of equal width through weight(1f). On small screens their content
                // padding drops to zero so the labels still fit.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = if (isSmall) 2.dp else 0.dp),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(if (isSmall) 4.dp else 8.dp)
                ) {
                    // Enabled only while isTracking. Turning red while recording lets the same
                    // button show the current state.
                    Button(
                        onClick = {
                            // Stopping a recording asks for confirmation first
                            if (isRecording) {
                                showStopRecordingDialog = true
                            } else {
                                onToggleRecording()
                            }
                        },
                        modifier = Modifier
                            .weight(1f)
                            .height(if (isSmall) 40.dp else 48.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (isRecording) {
                                Color.Red
                            } else {
                                MaterialTheme.colorScheme.primary
                            }
                        ),
                        enabled = isTracking,
                        contentPadding = if (isSmall) PaddingValues(0.dp) else ButtonDefaults.ContentPadding
                    ) {
                        Text("Record", fontSize = if (isSmall) 12.sp else 14.sp)
                    }

                    // Enabled only when track points exist. If the points empty out while
                    // showTrack stays true, the button becomes disabled and the polyline hides
                    // through its own isNotEmpty check.
                    Button(
                        onClick = onToggleTrack,
                        modifier = Modifier
                            .weight(1f)
                            .height(if (isSmall) 40.dp else 48.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (showTrack) {
                                Color.Green
                            } else {
                                MaterialTheme.colorScheme.primary
                            }
                        ),
                        enabled = trackPoints.isNotEmpty(),
                        contentPadding = if (isSmall) PaddingValues(0.dp) else ButtonDefaults.ContentPadding
                    ) {
                        Text("Track", fontSize = if (isSmall) 12.sp else 14.sp)
                    }

                    // Quitting always goes through the confirmation dialog. The button has no
                    // enabled condition.
                    Button(
                        onClick = { showTerminateDialog = true },
                        modifier = Modifier
                            .weight(1f)
                            .height(if (isSmall) 40.dp else 48.dp),
                        contentPadding = if (isSmall) PaddingValues(0.dp) else ButtonDefaults.ContentPadding
                    ) {
                        Text("Quit", fontSize = if (isSmall) 12.sp else 14.sp)
                    }
                }

                // The footer and its spacer are dropped on tiny screens, like the title.
                if (!isTiny) {
                    Spacer(modifier = Modifier.height(if (isSmall) 4.dp else 16.dp))
                    Text(
                        text = "Copyright Jane Doe",
                        style = MaterialTheme.typography.bodySmall.copy(fontSize = if (isSmall) 8.sp else 10.sp),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                    )
                }
            }
        }
    }
}

// State accessors for the screen's dialog and location flags, and the composable pieces
// for the recording toggle, stop and terminate dialogs, the delete dialog, and the
// location name field.

private fun MutableState<Boolean>.isFollowingUser(): Boolean = value

/**
 * The getter above and every pair below only read or write value on whatever MutableState they are
 * called on. Their names do not bind them to any particular state, so any state of the matching
 * type can be passed.
 */
private fun MutableState<Boolean>.setFollowingUser(
    value: Boolean,
) {
    this.value = value
}

private fun MutableState<Boolean>.showStopRecordingDialog(): Boolean = value

private fun MutableState<Boolean>.setShowStopRecordingDialog(
    value: Boolean,
) {
    this.value = value
}

private fun MutableState<Boolean>.showTerminateDialog(): Boolean = value

private fun MutableState<Boolean>.setShowTerminateDialog(
    value: Boolean,
) {
    this.value = value
}

private fun MutableState<Boolean>.showMapSettings(): Boolean = value

private fun MutableState<Boolean>.setShowMapSettings(
    value: Boolean,
) {
    this.value = value
}

private fun MutableState<Boolean>.showSaveLocationDialog(): Boolean = value

private fun MutableState<Boolean>.setShowSaveLocationDialog(
    value: Boolean,
) {
    this.value = value
}

private fun MutableState<Boolean>.showLoadLocationDialog(): Boolean = value

private fun MutableState<Boolean>.setShowLoadLocationDialog(
    value: Boolean,
) {
    this.value = value
}

private fun MutableState<SavedLocation?>.locationToDelete(): SavedLocation? = value

private fun MutableState<SavedLocation?>.setLocationToDelete(
    location: SavedLocation?,
) {
    this.value = location
}

private fun MutableState<String>.newLocationId(): String = value

private fun MutableState<String>.setNewLocationId(
    value: String,
) {
    this.value = value
}

/**
 * Closes the stop-recording dialog by writing false through the accessor.
 */
internal fun hideStopRecordingDialog(showStopRecordingDialog: MutableState<Boolean>) {
    showStopRecordingDialog.setShowStopRecordingDialog(false)
}

/**
 * A standalone confirm button for stopping a recording. It clears the flag first and then calls
 * onToggleRecording, the reverse of the order used in the dialog inside BoatSpeedScreen.
 */
@Composable
internal fun ToggleRecordingButton(
    onToggleRecording: () -> Unit,
    showStopRecordingDialog: MutableState<Boolean>,
) {
    Button(onClick = {
        showStopRecordingDialog.setShowStopRecordingDialog(false)
        onToggleRecording()
    }
    ) {
        Text(text = "Stop Recording")
    }
}

/**
 * Only closes the dialog; the recording is left unchanged.
 */
@Composable
internal fun StopRecordingCancelButton(showStopRecordingDialog: MutableState<Boolean>) {
    TextButton(onClick = { showStopRecordingDialog.setShowStopRecordingDialog(false) }) {
        Text(text = "Cancel")
    }
}

/**
 * Closes the terminate dialog by writing false through the accessor.
 */
internal fun hideTerminateDialog(showTerminateDialog: MutableState<Boolean>) {
    showTerminateDialog.setShowTerminateDialog(false)
}

/**
 * Clears the flag before calling onTerminate, the same order as the quit dialog inside
 * BoatSpeedScreen.
 */
@Composable
internal fun TerminateButton(
    onTerminate: () -> Unit,
    showTerminateDialog: MutableState<Boolean>,
) {
    Button(onClick = {
        showTerminateDialog.setShowTerminateDialog(false)
        onTerminate()
    }) {
        Text(text = "Terminate")
    }
}

/**
 * Only closes the dialog; onTerminate is not called.
 */
@Composable
internal fun TerminateCancelButton(showTerminateDialog: MutableState<Boolean>) {
    TextButton(onClick = { showTerminateDialog.setShowTerminateDialog(false) }) {
        Text(text = "Cancel")
    }
}

/**
 * Setting the state to null closes any delete confirmation driven by it.
 */
internal fun clearLocationToDelete(locationToDelete: MutableState<SavedLocation?>) {
    locationToDelete.setLocationToDelete(null)
}

/**
 * The safe call means that with no pending location the id renders as the text null inside the
 * quotes.
 */
@Composable
internal fun DeleteConfirmText(locationToDelete: MutableState<SavedLocation?>) {
    Text("Are you sure you want to delete '${locationToDelete.locationToDelete()?.id}'?")
}

/**
 * ?.let skips the callback when no location is pending, unlike the !! used inside BoatSpeedScreen.
 * The state is cleared in either case, which closes the confirmation.
 */
@Composable
internal fun DeleteButton(
    onDeleteSavedLocation: (SavedLocation) -> Unit,
    locationToDelete: MutableState<SavedLocation?>,
) {
    Button(onClick = {
        locationToDelete.locationToDelete()?.let { onDeleteSavedLocation(it) }
        locationToDelete.setLocationToDelete(null)
    }) {
        Text("Delete")
    }
}

/**
 * Clears the pending location without deleting it.
 */
@Composable
internal fun DeleteCancelButton(locationToDelete: MutableState<SavedLocation?>) {
    TextButton(onClick = { locationToDelete.setLocationToDelete(null) }) {
        Text("Cancel")
    }
}

/**
 * Closes the save dialog but leaves the typed name in place.
 */
internal fun hideSaveLocationDialog(showSaveLocationDialog: MutableState<Boolean>) {
    showSaveLocationDialog.setShowSaveLocationDialog(false)
}

/**
 * The error state is shown while the name is blank, including whitespace only. This matches the
 * rule that disables the save buttons.
 */
@Composable
internal fun LocationNameField(newLocationId: MutableState<String>) {
    OutlinedTextField(
        value = newLocationId.newLocationId(),
        onValueChange = { newLocationId.setNewLocationId(it) },
        label = { Text("Location Name") },
        isError = newLocationId.newLocationId().isBlank(),
        singleLine = true,
    )
}

// Location code of the boat speed screen: the save buttons, the cancel button and
// the dropdown list of saved locations.
@Composable
private fun SaveLocationButtons(
    onSaveCurrentTarget: (String) -> Unit,
    onSaveCurrentLocation: (String) -> Unit,
    newLocationId: MutableState<String>,
    showSaveLocationDialog: MutableState<Boolean>
) {
    // Reads the name at click time, passes it to the chosen callback, then clears the name and
    // closes the dialog. Both buttons are disabled while the name is blank.
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Button(
            onClick = {
                onSaveCurrentTarget(newLocationId.value)
                newLocationId.value = ""
                showSaveLocationDialog.value = false
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = newLocationId.value.isNotBlank()
        ) {
            Text("Save as Target")
        }
        Button(
            onClick = {
                onSaveCurrentLocation(newLocationId.value)
                newLocationId.value = ""
                showSaveLocationDialog.value = false
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = newLocationId.value.isNotBlank()
        ) {
            Text("Save Current Location")
        }
    }
}

// Cancel button of the save location dialog.
@Composable
private fun CancelSaveButton(
    newLocationId: MutableState<String>,
    showSaveLocationDialog: MutableState<Boolean>
) {
    // Clears the name as well as closing the dialog, so the next save starts empty. An outside-tap
    // dismissal does not clear it.
    TextButton(
        onClick = {
            newLocationId.value = ""
            showSaveLocationDialog.value = false
        }
    ) {
        Text("Cancel")
    }
}

/**
 * Closes the load dialog by writing false to its state.
 */
private fun dismissLoadLocationDialog(showLoadLocationDialog: MutableState<Boolean>) {
    showLoadLocationDialog.value = false
}

@Composable
private fun SavedLocationsMenu(
    savedLocations: List<SavedLocation>,
    onLoadSavedLocation: (SavedLocation) -> Unit,
    showLoadLocationDialog: MutableState<Boolean>,
    locationToDelete: MutableState<SavedLocation?>
) {
    // Unlike the load dialog in BoatSpeedScreen, blank ids are shown as they are, without a
    // numbered fallback label.
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        if (savedLocations.isEmpty()) {
            Text("No saved locations.")
        } else {
            // Each row loads on click and carries its own delete icon. Both act only through the
            // callback and the shared state holders passed in.
            for (loc in savedLocations) {
                DropdownMenuItem(
                    text = {
                        Text(
                            text = buildAnnotatedString {
                                // Only the id is bold. For example, id Dock with lat 45.1, latDir
                                // N, lon 13.6 and lonDir E renders "Dock (45.1N, 13.6E)".
                                withStyle(
                                    style = SpanStyle(
                                        fontWeight = FontWeight.Bold
                                    )
                                ) { append(loc.id) }
                                // Show the grid square when there is one, else the coordinates.
                                if (loc.grid != null) {
                                    append(" (Grid: " + loc.grid + ")")
                                } else {
                                    append(" (${loc.lat}${loc.latDir}, ${loc.lon}${loc.lonDir})")
                                }

                            }
                        )
                    },
                    onClick = {
                        loadSavedLocationAndClose(onLoadSavedLocation, loc, showLoadLocationDialog)
                    },
                    trailingIcon = {
                        DeleteLocationButton(loc, locationToDelete)
                    }
                )
            }
        }
    }
}

// Loads the picked saved location and closes the load dialog.
internal fun loadSavedLocationAndClose(onLoadSavedLocation: (SavedLocation) -> Unit, loc: SavedLocation, showLoadLocationDialog: MutableState<Boolean>) {
    // The location is handed to the caller before the dialog closes.
    onLoadSavedLocation(loc)
    showLoadLocationDialog.value = false
}

// Delete button of a saved location row; the click handler is remembered per location.
@Composable
internal fun DeleteLocationButton(loc: SavedLocation, locationToDelete: MutableState<SavedLocation?>) {
    // Keyed on loc, so a new lambda is built only when the row's location changes. The
    // locationToDelete captured at that moment is kept with it.
    val onClick = remember(loc) {
        { requestDeleteLocation(loc, locationToDelete) }
    }
    IconButton(onClick = onClick) {
        Icon(Icons.Default.Delete, contentDescription = "Delete")
    }
}

// Marks the location as the one to confirm for deletion.
internal fun requestDeleteLocation(loc: SavedLocation, locationToDelete: MutableState<SavedLocation?>) {
    locationToDelete.value = loc
}

// Dismiss button of the load location dialog.
@Composable
internal fun LoadLocationDismissButton(showLoadLocationDialog: MutableState<Boolean>) {
    // Remembered with no keys, so the lambda keeps the showLoadLocationDialog object from its
    // first composition for as long as this button stays composed.
    val onClick = remember {
        { closeLoadLocationDialog(showLoadLocationDialog) }
    }
    TextButton(onClick = onClick) {
        Text("Cancel")
    }
}

/**
 * Closes the load dialog by writing false to its state.
 */
internal fun closeLoadLocationDialog(showLoadLocationDialog: MutableState<Boolean>) {
    showLoadLocationDialog.value = false
}

// Card content asking the user to grant location access.
@Composable
internal fun PermissionRequestContent(onRequestPermission: () -> Unit, cardScope: ColumnScope) {
    // 24 dp of padding and centered text make up the body of a permission card. The grant button
    // fills the width and calls onRequestPermission directly.
    Column(
        modifier = Modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "Location Permission Required",
            color = MaterialTheme.colorScheme.primary,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(16.dp))
        Text(
            "This app needs GPS access to calculate speed.",
            fontSize = 16.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(24.dp))
        Button(onClick = onRequestPermission, modifier = Modifier.fillMaxWidth()) {
            Text("Grant Permission")
        }
    }
}
