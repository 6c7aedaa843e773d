package com.example.gpsboatspeed.ui

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.Circle
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapType
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.Polyline
import com.google.maps.android.compose.rememberCameraPositionState
import com.google.maps.android.compose.rememberMarkerState
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@SuppressLint("MissingPermission")
@Composable
fun BoatSpeedScreen(
    tripTime: String,
    maxSpeed: Float,
    mapType: MapType,
    showTrack: Boolean,
    showTraffic: Boolean,
    locatorPrefix: String,
    savedLatDeg: String,
    savedLatMin: String,
    savedLatDir: String,
    savedLonDeg: String,
    savedLonMin: String,
    onPrefixChanged: (String) -> Unit,
    onTargetCoordsChanged: (String, String, String, String) -> Unit,
    onMapTypeChanged: (MapType) -> Unit,
    onToggleTrack: () -> Unit,
    onToggleTraffic: () -> Unit,
    onToggleSpeedo: () -> Unit,
    showSpeedoSetting: Boolean,
    savedLatitude: Double,
    savedLongitude: Double,
    showAhrs: Boolean,
    onToggleTheme: () -> Unit,
    isDarkTheme: Boolean,
    darkMode: String,
    context: Context,
    lastLocation: Location?,
    trackPoints: List<Location>,
    userEnteredLocator: String,
    onLocatorEntered: (String) -> Unit
) {
    // Starts out following the boat. The TARGET, LAST and rotate buttons and Done on the grid
    // field all turn following off, and the BOAT button toggles it back on.
    var isFollowingUser by remember { mutableStateOf(true) }
    var showMapSettings by remember { mutableStateOf(false) }
    val bearing = remember { mutableIntStateOf(0) }
    // This initializer runs only on first composition. Later changes to savedLatitude or
    // savedLongitude do not move the camera. Zoom 12 applies only to that first view.
    val cameraPositionState = rememberCameraPositionState {
        position = CameraPosition.fromLatLngZoom(LatLng(savedLatitude, savedLongitude), 12f)
    }

    // Only the first component (the fix description) and the third (the distance text) are used on
    // this screen.
    val (locDesc, _, distText, _) = locationState
    val configuration = android.content.res.Configuration(context.resources.configuration)
    val density = LocalDensity.current
    val screenWidthDp = configuration.screenWidthDp
    // Below 380 dp the screen uses smaller stat text and the smaller grid label, and hides the
    // longitude direction menu.
    val isVerySmallScreen = screenWidthDp < 380

    // A saved position of exactly (0, 0) counts as no saved position.
    val effectivelySatInitialTime = savedLatitude != 0.0 || savedLongitude != 0.0
    // For example, "Sats 7/12" counts as a fix and "Sats 0/12" does not. "DIRECT Fix" counts only
    // when a non-zero position was saved. The result colours the fix text and drives the gauge's
    // fix state.
    val effectivelySat = (locDesc.contains("Sats") && !locDesc.contains("Sats 0/") && !locDesc.contains("Sats: 0/")) ||
            (locDesc == "DIRECT Fix" && effectivelySatInitialTime)

    // Parsing reruns only when the locator text changes. A null result suppresses the target
    // marker, circle, dashed line and TARGET button.
    val locatorLatLng = remember(locatorPrefix) { parseMaidenheadToLatLng(locatorPrefix) }
    val userLatLng = lastLocation?.let { LatLng(it.latitude, it.longitude) }
    val scope = rememberCoroutineScope()
    // Falls back to the saved coordinates until the first fix arrives. Later positions are pushed
    // in by the effect below, because this state is remembered.
    val markerState = rememberMarkerState(position = userLatLng ?: LatLng(savedLatitude, savedLongitude))

    LaunchedEffect(userLatLng) {
        if (userLatLng != null) {
            markerState.position = userLatLng
        }
    }

    // Each new key relaunches the effect, which cancels a one-second camera animation that is
    // still running.
    lastLocation?.let { loc ->
        LaunchedEffect(loc) {
            // Following is checked only when a fix arrives. Turning following back on re-centres
            // the map at the next fix, not straight away.
            if (isFollowingUser) {
                cameraPositionState.animate(
                    update = CameraUpdateFactory.newLatLng(LatLng(loc.latitude, loc.longitude)),
                    durationMs = 1000
                )
            }
        }
    }

    // Folds any angle into 0..360, so -30 becomes (-30 % 360 + 360) % 360 = 330.
    val normalizedBearing = ((bearing as? Float ?: 0f) % 360f + 360f) % 360f

    Box(modifier = Modifier.fillMaxSize()) {
        // Switching theme recreates the map. The camera state lives outside this block, so
        // position and zoom survive the switch.
        key(isDarkTheme) {
            GoogleMap(
                modifier = Modifier.fillMaxSize(),
                cameraPositionState = cameraPositionState,
                properties = MapProperties(
                    mapType = mapType,
                    isTrafficEnabled = showTraffic
                ),
                uiSettings = MapUiSettings(zoomControlsEnabled = true)
            ) {
                // The own-position marker waits for a real fix, even though its state already
                // holds the saved fallback.
                if (lastLocation != null) {
                    Marker(state = markerState, title = "My Location")
                }

                locatorLatLng?.let { lng ->
                    val state = rememberMarkerState(position = lng)
                    LaunchedEffect(lng) {
                        state.position = lng
                    }
                    // Circle radius is in metres, so this draws a 50 m ring around the target.
                    Circle(
                        center = lng,
                        fillColor = Color.Cyan.copy(alpha = 0.1f),
                        radius = 50.0,
                        strokeColor = Color.Cyan,
                        strokeWidth = 2f
                    )
                    Marker(
                        state = state,
                        icon = BitmapDescriptorFactory.defaultMarker(210f),
                        title = userEnteredLocator
                    )
                }

                // The whole track is converted to LatLng on every recomposition while it is shown.
                if (showTrack && trackPoints.isNotEmpty()) {
                    Polyline(
                        points = trackPoints.map { LatLng(it.latitude, it.longitude) },
                        color = Color.Yellow
                    )
                }

                // Dashed line from the current position to the target locator
                if (lastLocation != null && locatorLatLng != null) {
                    // The dash and gap lengths are in pixels: 20 px drawn, then 10 px skipped.
                    Polyline(
                        points = listOf(LatLng(lastLocation.latitude, lastLocation.longitude), locatorLatLng),
                        color = Color.Cyan,
                        pattern = listOf(Dash(20f), Gap(10f)),
                        width = 5f
                    )
                }
            }
        }

        Column(
            modifier = Modifier
                .align(Alignment.TopStart)
                .padding(top = 120.dp, start = 16.dp)
        ) {
            StatItem("Trip", tripTime, isSmall = isVerySmallScreen)
            // Truncated, not rounded, so 12.9 shows as "12 kn".
            StatItem("Max", "${maxSpeed.toInt()} kn", isSmall = isVerySmallScreen)
            StatItem(
                "BRG",
                if (normalizedBearing.isNaN()) "---" else "${normalizedBearing.toInt()}°",
                isSmall = isVerySmallScreen
            )
        }

        Column(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(top = 120.dp, end = 16.dp),
            horizontalAlignment = Alignment.End
        ) {
            Text(
                text = "LCL",
                style = MaterialTheme.typography.titleMedium,
                fontSize = 10.sp,
                color = MaterialTheme.colorScheme.primary
            )
            var parsedLat = parseCoordinate(savedLatDeg)
            // The direction only flips a positive value. "33" with "S" gives -33, while zero or an
            // already negative value is left as it is.
            if (savedLatDir.uppercase() == "S" && parsedLat != null && parsedLat > 0) parsedLat = -parsedLat

            var parsedLon = parseCoordinate(savedLonDeg)
            if (savedLonDir.uppercase() == "W" && parsedLon != null && parsedLon > 0) parsedLon = -parsedLon

            // Six characters means field, square and subsquare.
            val locatorPreview = calculateMaidenheadLocator(parsedLat, parsedLon).take(6)
            Text(
                text = locatorPreview,
                style = MaterialTheme.typography.titleMedium,
                fontSize = 10.sp,
                color = MaterialTheme.colorScheme.primary
            )
        }

        Column(modifier = Modifier.align(Alignment.TopCenter)) {
            Surface(modifier = Modifier.padding(top = 40.dp).fillMaxWidth().height(76.dp), shape = MaterialTheme.shapes.medium, tonalElevation = 4.dp) {
                Row(modifier = Modifier.fillMaxSize().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // These fields are seeded from the saved values once. Later changes to the
                    // saved props do not overwrite what the user is typing.
                    var enteredLatDeg by remember { mutableStateOf(savedLatDeg) }
                    var enteredLatMin by remember { mutableStateOf(savedLatMin) }
                    var latDirection by remember { mutableStateOf(savedLatDir) }
                    var enteredLonDeg by remember { mutableStateOf(savedLonDeg) }
                    var enteredLonMin by remember { mutableStateOf(savedLonMin) }
                    var latExpanded by remember { mutableStateOf(false) }
                    var lonExpanded by remember { mutableStateOf(false) }

                    // Latitude Group: [DD] [MM.mmmm] [N/S]
                    OutlinedTextField(
                        value = enteredLatDeg, onValueChange = { v: String -> if (v.length <= 2 && v.all { it.isDigit() }) enteredLatDeg = v },
                        label = { Text("Lat", fontSize = 10.sp) }, modifier = Modifier.width(46.dp), singleLine = true, shape = RoundedCornerShape(8.dp),
                        textStyle = MaterialTheme.typography.bodySmall.copy(textAlign = TextAlign.Center)
                    )
                    // Digits and dots up to seven characters, enough for "12.3456".
                    OutlinedTextField(
                        value = enteredLatMin, onValueChange = { v: String -> if (v.length <= 7 && v.all { it.isDigit() || it == '.' }) enteredLatMin = v },
                        label = { Text("Min", fontSize = 10.sp) }, modifier = Modifier.width(62.dp), singleLine = true, shape = RoundedCornerShape(8.dp),
                        textStyle = MaterialTheme.typography.bodySmall.copy(textAlign = TextAlign.Center)
                    )
                    // Read-only, so only N or S can be chosen.
                    ExposedDropdownMenuBox(expanded = latExpanded, onExpandedChange = { latExpanded = it }, modifier = Modifier.width(54.dp)) {
                        OutlinedTextField(value = latDirection, onValueChange = {}, readOnly = true, singleLine = true, shape = RoundedCornerShape(8.dp), textStyle = MaterialTheme.typography.bodySmall, modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable))
                        ExposedDropdownMenu(expanded = latExpanded, onDismissRequest = { latExpanded = false }) {
                            listOf("N", "S").forEach { dir -> DropdownMenuItem(text = { Text(dir) }, onClick = { latDirection = dir; latExpanded = false }) }
                        }
                    }

                    // Longitude Group: [DD] [MM.mmmm] [W]
                    OutlinedTextField(
                        value = enteredLonDeg, onValueChange = { v: String -> if (v.length <= 3 && v.all { it.isDigit() }) enteredLonDeg = v },
                        label = { Text("Lon", fontSize = 10.sp) }, modifier = Modifier.width(52.dp), singleLine = true, shape = RoundedCornerShape(8.dp),
                        textStyle = MaterialTheme.typography.bodySmall.copy(textAlign = TextAlign.Center)
                    )
                    // Seven characters with four decimals is the longest value that still triggers
                    // a submit. For example, "5.12345" fits the limit but has five decimals, so it
                    // does not submit.
                    OutlinedTextField(
                        value = enteredLonMin,
                        onValueChange = { v: String ->
                            if (v.length <= 7 && v.all { it.isDigit() || it == '.' }) {
                                enteredLonMin = v
                                // Submit the coordinates once four decimal places of minutes are entered
                                if (v.contains('.')) {
                                    // limit = 2 splits at the first dot only.
                                    val parts = v.split('.', ignoreCase = false, limit = 2)
                                    val decimalPart = parts.getOrElse(1) { "" }
                                    // This submits again whenever the decimals come back to
                                    // exactly four, for example after deleting a fifth digit.
                                    if (decimalPart.length == 4) {
                                        onTargetCoordsChanged(enteredLatDeg, enteredLatMin, latDirection, "W")
                                    }
                                }
                            }
                        },
                        label = { Text("Min", fontSize = 10.sp) }, modifier = Modifier.width(62.dp), singleLine = true, shape = RoundedCornerShape(8.dp),
                        textStyle = MaterialTheme.typography.bodySmall.copy(textAlign = TextAlign.Center)
                    )
                    // The longitude direction is always "W", both in this field and in every
                    // submit from this row.
                    if (!isVerySmallScreen) {
                        ExposedDropdownMenuBox(expanded = lonExpanded, onExpandedChange = { lonExpanded = it }, modifier = Modifier.width(46.dp)) {
                            OutlinedTextField(
                                value = "W", onValueChange = {}, label = { Text("Dir", fontSize = 10.sp) },
                                readOnly = true, singleLine = true, shape = RoundedCornerShape(8.dp),
                                textStyle = MaterialTheme.typography.bodySmall.copy(textAlign = TextAlign.Center),
                                modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable)
                            )
                            ExposedDropdownMenu(expanded = lonExpanded, onDismissRequest = { lonExpanded = false }) {
                                // Choosing W also submits the coordinates.
                                DropdownMenuItem(text = { Text("W") }, onClick = {
                                    onTargetCoordsChanged(enteredLatDeg, enteredLonDeg, latDirection, "W")
                                    lonExpanded = false
                                })
                            }
                        }
                    }

                    // Locator Group: [Grid]
                    OutlinedTextField(
                        value = locatorPrefix,
                        onValueChange = { v: String -> if (v.length <= 10) onLocatorEntered(v) },
                        label = { Text("Grid", fontSize = if (isVerySmallScreen) 9.sp else 10.sp) },
                        modifier = Modifier.weight(1f, fill = false).width(80.dp),
                        singleLine = true,
                        shape = RoundedCornerShape(8.dp),
                        keyboardOptions = KeyboardOptions(
                            capitalization = KeyboardCapitalization.Characters,
                            autoCorrect = false,
                            imeAction = ImeAction.Done
                        ),
                        keyboardActions = KeyboardActions(onDone = {
                            if (locatorLatLng != null) {
                                // Following stops first, so the next fix does not pull the camera
                                // straight back to the boat.
                                isFollowingUser = false
                                // Nothing happens on Done unless the locator parsed.
                                scope.launch { moveCameraToLocator(cameraPositionState, locatorLatLng) }
                            }
                        }),
                        textStyle = MaterialTheme.typography.bodySmall,
                        isError = locatorPrefix.isNotEmpty() && !isValidLocator(locatorPrefix)
                    )
                }
            }
            // The distance row is hidden for an empty value, "..." or exactly "0.0 nm".
            if (distText != "0.0 nm" && distText.isNotEmpty() && distText != "...") {
                Row(modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(painter = painterResource(id = android.R.drawable.ic_menu_compass), contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.Cyan)
                    Text(text = "$distText @ ${normalizedBearing.toInt()}°", color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                }
            }
        }

        Column(
            modifier = Modifier.align(Alignment.CenterEnd).padding(end = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Box {
                FloatingActionButton(onClick = { showMapSettings = true }, containerColor = MaterialTheme.colorScheme.secondaryContainer, contentColor = MaterialTheme.colorScheme.onSecondaryContainer, modifier = Modifier.size(56.dp)) {
                    Icon(painter = painterResource(id = android.R.drawable.ic_menu_manage), contentDescription = "Map Settings")
                }
                DropdownMenu(expanded = showMapSettings, onDismissRequest = { showMapSettings = false }) {
                    // These items call the toggles directly and leave the menu open.
                    DropdownMenuItem(text = { Text("Track") }, onClick = onToggleTrack)
                    DropdownMenuItem(text = { Text("Traffic") }, onClick = onToggleTraffic)
                }
            }

            FloatingActionButton(onClick = { isFollowingUser = !isFollowingUser }, containerColor = MaterialTheme.colorScheme.primaryContainer, contentColor = MaterialTheme.colorScheme.onPrimaryContainer, modifier = Modifier.size(56.dp)) {
                // The icon shows while following. "BOAT" shows when following is off, offering a
                // return to the boat.
                if (isFollowingUser) {
                    Icon(
                        painter = painterResource(id = android.R.drawable.ic_menu_mylocation),
                        contentDescription = "Disable Tracking",
                        modifier = Modifier.size(40.dp)
                    )
                } else {
                    Text("BOAT", fontSize = 11.sp, fontWeight = FontWeight.Bold)
                }
            }

            // Shown only when both an own fix and a parsed locator exist.
            if (userLatLng != null && locatorLatLng != null) {
                FloatingActionButton(onClick = { isFollowingUser = false; scope.launch { moveCameraToLocator(cameraPositionState, locatorLatLng) } }, containerColor = MaterialTheme.colorScheme.tertiaryContainer, contentColor = MaterialTheme.colorScheme.onTertiaryContainer, modifier = Modifier.size(56.dp)) {
                    Text("TARGET", fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
            }

            FloatingActionButton(onClick = { isFollowingUser = false; if (lastTrackPoint != null) cameraPositionState.move(CameraUpdateFactory.newLatLng(lastTrackPoint)) }, containerColor = MaterialTheme.colorScheme.secondaryContainer, contentColor = MaterialTheme.colorScheme.onSecondaryContainer, modifier = Modifier.size(56.dp)) { Text("LAST", fontSize = 9.sp, fontWeight = FontWeight.Bold) }
            // mod keeps the bearing in 0..360, so 0 - 45 gives 315.
            FloatingActionButton(onClick = { isFollowingUser = false; scope.launch { cameraPositionState.move(CameraUpdateFactory.newCameraPosition(CameraPosition.builder(cameraPositionState.position).bearing((cameraPositionState.position.bearing - 45f).mod(360f)).build())) } }, containerColor = MaterialTheme.colorScheme.secondaryContainer, contentColor = MaterialTheme.colorScheme.onSecondaryContainer) { Text("<<", fontSize = 10.sp, fontWeight = FontWeight.Bold) }
            FloatingActionButton(onClick = { isFollowingUser = false; scope.launch { cameraPositionState.move(CameraUpdateFactory.newCameraPosition(CameraPosition.builder(cameraPositionState.position).bearing((cameraPositionState.position.bearing + 45f).mod(360f)).build())) } }, containerColor = MaterialTheme.colorScheme.secondaryContainer, contentColor = MaterialTheme.colorScheme.onSecondaryContainer) { Text(">>", fontSize = 10.sp, fontWeight = FontWeight.Bold) }
        }

        Column(modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The gauge scale is fixed at 40, whatever maxSpeed holds.
            BoatSpeedometer(speedKnots = currentSpeedSmoothed, maxSpeed = 40f, unitSystem = unitSystem, modifier = Modifier.size(280.dp), isSatFixed = effectivelySat, size = 280.dp, tickSize = 4.dp)
            Spacer(modifier = Modifier.height(12.dp))
            Surface(modifier = Modifier.padding(horizontal = 16.dp), shape = RoundedCornerShape(16.dp), tonalElevation = 4.dp) {
                Row(
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // The speed is truncated to a whole number for display.
                    Text(
                        text = "${currentSpeedSmoothed.toInt()} ${unitSystem.speedLabel}",
                        fontSize = 32.sp,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.widthIn(min = 75.dp),
                        textAlign = TextAlign.End,
                        maxLines = 1
                    )
                    Text(
                        text = "| $locDesc",
                        fontSize = 11.sp,
                        color = if (effectivelySat) Color.Green else Color.Red,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // The AHRS panel is added below the speed readout only when it is enabled.
            if (showAhrs) {
                Spacer(modifier = Modifier.height(8.dp))
                AHRSScreen(modifier = Modifier.size(160.dp))
            }
        }
    }
}
