/*
 * Draws the boat-speed user interface in Jetpack Compose: a speed card with gauge, GPS status,
 * target fields and trip readouts; a full-screen map screen with overlays, buttons and an optional
 * attitude panel; and the small helpers these call. Data flows one way. Screens get values as
 * parameters and report edits upward through callbacks such as onTargetCoordsChanged and
 * onLocatorEntered, which receive the whole set of target values on every change. Menu and
 * camera-follow flags are shared as MutableState, so helpers that receive the same object change
 * what the caller shows. Camera moves run in the screen's coroutine scope.
 */
package com.example.gpsboatspeed.ui

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.gpsboatspeed.R
import com.example.gpsboatspeed.ui.components.Speedometer
import com.example.gpsboatspeed.utils.GridLocatorUtils
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Dash
import com.google.android.gms.maps.model.Gap
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import com.google.maps.android.compose.Circle
import com.google.maps.android.compose.GoogleMap
import com.google.maps.android.compose.MapProperties
import com.google.maps.android.compose.MapType
import com.google.maps.android.compose.MapUiSettings
import com.google.maps.android.compose.Marker
import com.google.maps.android.compose.Polyline
import com.google.maps.android.compose.rememberCameraPositionState
import com.google.maps.android.compose.rememberMarkerState
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Body of the speed card: the speed gauge, GPS and grid readouts, the coordinate and
// locator fields, and the time, distance and pace readouts.
@Composable
fun ColumnScope.BoatSpeedCardContent(
    isSmallScreen: Boolean,
    isVerySmallScreen: Boolean,
    speed: Double,
    gpsAccuracy: Float,
    lastLocation: Location?,
    enteredLat: String,
    onTargetCoordsChanged: (String, String, String, String) -> Unit,
    enteredLon: String,
    latDirection: String,
    lonDirection: String,
    locatorLatLng: LatLng?,
    scope: CoroutineScope,
    cameraPositionState: CameraPositionState,
    userEnteredLocator: String,
    onLocatorEntered: (String) -> Unit,
    isFollowingUser: MutableState<Boolean>,
    isRecording: Boolean,
    startTime: Long,
    totalDistance: Double,
    targetDistanceKm: Double,
    targetTimeMin: Double,
    targetPaceMinKm: Double
) {
    // Small screens get an 11 or 12 sp bold style with a tighter line height. includeFontPadding =
    // false drops the platform's extra top and bottom padding so the text fits inside the narrower
    // outlined fields.
    val fieldTextStyle = if (isSmallScreen) {
        MaterialTheme.typography.bodySmall.copy(
            fontSize = if (isVerySmallScreen) 11.sp else 12.sp,
            fontWeight = FontWeight.Bold,
            lineHeight = if (isVerySmallScreen) 12.sp else 14.sp,
            platformStyle = PlatformTextStyle(includeFontPadding = false)
        )
    } else {
        MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold, platformStyle = PlatformTextStyle(includeFontPadding = false))
    }

    val fieldHeight = if (isVerySmallScreen) 46.dp else if (isSmallScreen) 52.dp else 56.dp
    // Labels shrink to 8 sp on small screens; otherwise the theme's labelSmall is used unchanged.
    val labelStyle = if (isSmallScreen) MaterialTheme.typography.labelSmall.copy(fontSize = 8.sp) else MaterialTheme.typography.labelSmall
    // Values in the time, distance and pace panels: a bold bodySmall on small screens, bodyMedium
    // elsewhere.
    val dataValueStyle = if (isSmallScreen) MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold) else MaterialTheme.typography.bodyMedium

    Column(modifier = Modifier.fillMaxWidth().padding(if (isSmallScreen) 4.dp else 8.dp)) {
        // --- SECTION 1: SPEEDOMETER (LEFT) + TARGET INPUTS (RIGHT) ---
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // LEFT COLUMN: SPEEDOMETER & GPS
            Box(modifier = Modifier.weight(1.5f), contentAlignment = Alignment.Center) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The gauge has three size steps, 80, 110 and 140 dp, chosen by the two screen
                    // flags with the very-small flag checked first. This card passes 60 as
                    // maxSpeed, while the map screen's gauge passes 40.
                    Speedometer(
                        modifier = Modifier.size(if (isVerySmallScreen) 80.dp else if (isSmallScreen) 110.dp else 140.dp),
                        speed = speed, maxSpeed = 60f
                    )
                    // The unit caption is the fixed text "km/h" and does not follow any unit
                    // setting.
                    Text("km/h", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), fontSize = if (isSmallScreen) 10.sp else 12.sp, fontWeight = FontWeight.Medium)

                    // The accuracy in metres picks the colour and label. Exactly 0 means no
                    // reading yet (INIT). Below 10 is GOOD, from 10 up to but not including 20 is
                    // MOD, and 20 or more is POOR. For example, 12.5 gives a yellow "MOD".
                    val (statusColor: Color, statusText: String) = when {
                        gpsAccuracy == 0f -> Pair(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f), "INIT")
                        gpsAccuracy < 10 -> Pair(Color.Green, "GOOD")
                        gpsAccuracy < 20 -> Pair(Color.Yellow, "MOD")
                        else -> Pair(Color.Red, "POOR")
                    }

                    // The accuracy is rounded to whole metres with the US locale, so 7.6 becomes
                    // "(8m)". When the accuracy is not positive the text is empty, and the line
                    // then reads only the label plus a trailing space.
                    val accuracyText = if (gpsAccuracy > 0f) String.format(java.util.Locale.US, "(%.0fm)", gpsAccuracy) else ""

                    Column(modifier = Modifier.padding(top = 2.dp), horizontalAlignment = Alignment.Start) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = buildAnnotatedString {
                                    withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) { append("GPS: ") }
                                    // Only "GPS: " is bold; the status word and bracketed accuracy
                                    // follow in the normal weight.
                                    append("$statusText $accuracyText")
                                },
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                                style = labelStyle
                            )
                            Spacer(Modifier.width(4.dp))
                            // A 6 dp dot in the status colour repeats the state without needing
                            // the text to be read.
                            Box(modifier = Modifier.size(6.dp).background(statusColor, CircleShape))
                        }

                        // The grid and coordinate lines are present only once a location exists;
                        // before the first fix this column shows just the GPS line.
                        if (lastLocation != null) {
                            // The Maidenhead locator is recomputed from the current fix on every
                            // recomposition of this card.
                            val locatorString = GridLocatorUtils.getMaidenheadLocator(lastLocation.latitude, lastLocation.longitude)
                            Text(
                                text = buildAnnotatedString {
                                    withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) { append("Grid: ") }
                                    append(locatorString)
                                },
                                modifier = Modifier.padding(top = 1.dp),
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                                style = labelStyle
                            )
                            // Six decimal places are shown. The US locale keeps a dot as the
                            // decimal separator, so the comma between latitude and longitude stays
                            // unambiguous on any device locale.
                            val coordText = String.format(java.util.Locale.US, "%.6f, %.6f", lastLocation.latitude, lastLocation.longitude)
                            Text(
                                text = coordText,
                                modifier = Modifier.padding(top = 1.dp),
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.9f),
                                style = labelStyle.copy(fontWeight = FontWeight.Medium),
                                maxLines = 1
                            )
                        }
                    }
                }
            }

            // RIGHT COLUMN: TARGET INPUTS
            Column(modifier = Modifier.weight(1.5f)) {
                // The "TARGET (Dec)" header row is dropped on very small screens to save vertical
                // space for the three fields below.
                if (!isVerySmallScreen) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("TARGET (Dec)", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.ExtraBold, style = labelStyle)
                    }
                }

                // The same width is reserved for the direction button in the latitude and
                // longitude rows and for the empty spacer in the locator row. This keeps the three
                // text fields the same width and aligned.
                val regionWidth = if (isSmallScreen) 35.dp else 45.dp
                val fieldWeight = 1f

                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Each edit goes through onLatTextChanged together with the current longitude
                    // text and both directions, so the callback always gets a full, consistent set
                    // of four values.
                    OutlinedTextField(
                        value = enteredLat,
                        onValueChange = { v -> onLatTextChanged(onTargetCoordsChanged, enteredLon, latDirection, lonDirection, v) },
                        modifier = Modifier.weight(fieldWeight),
                        textStyle = fieldTextStyle,
                        label = { LatLabel(isVerySmallScreen) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Next),
                        singleLine = true
                    )
                    // The open/closed state of each direction menu is remembered here and handed
                    // to the helper functions as a MutableState. Those helpers flip the same
                    // object that this DropdownMenu reads.
                    val isLatMenuExpanded = remember { mutableStateOf(false) }
                    Box(modifier = Modifier.width(regionWidth), contentAlignment = Alignment.TopStart) {
                        TextButton(
                            onClick = { openLatMenu(isLatMenuExpanded) },
                            contentPadding = PaddingValues(0.dp)
                        ) {
                            LatDirectionButtonText(isSmallScreen, latDirection)
                        }
                        // The menu reads its state through getLatExpanded and closes through
                        // closeLatMenu when the user taps outside it.
                        DropdownMenu(expanded = getLatExpanded(isLatMenuExpanded), onDismissRequest = { closeLatMenu(isLatMenuExpanded) }) {
                            // Picking N or S reports the new direction with the unchanged text
                            // values and closes the menu.
                            LatDirectionMenuItems(onTargetCoordsChanged, enteredLat, enteredLon, lonDirection, isLatMenuExpanded)
                        }
                    }
                }
                // Vertical gap between rows: 4 dp on small screens, 8 dp otherwise.
                Spacer(Modifier.height(if (isSmallScreen) 4.dp else 8.dp))

                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Longitude mirrors the latitude row: edits pass through onLonTextChanged with
                    // the current latitude text and both directions.
                    OutlinedTextField(
                        value = enteredLon,
                        onValueChange = { v -> onLonTextChanged(onTargetCoordsChanged, enteredLat, latDirection, lonDirection, v) },
                        modifier = Modifier.weight(fieldWeight),
                        textStyle = fieldTextStyle,
                        label = { LonLabel(isVerySmallScreen) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Next),
                        singleLine = true
                    )
                    // A separate remembered flag keeps the longitude menu independent of the
                    // latitude one.
                    val isLonMenuExpanded = remember { mutableStateOf(false) }
                    Box(modifier = Modifier.width(regionWidth), contentAlignment = Alignment.TopStart) {
                        TextButton(
                            onClick = { openLonMenu(isLonMenuExpanded) },
                            contentPadding = PaddingValues(0.dp)
                        ) {
                            LonDirectionButtonText(isSmallScreen, lonDirection)
                        }
                        // Open state is read through getLonExpanded, and dismissal resets it
                        // through closeLonMenu.
                        DropdownMenu(expanded = getLonExpanded(isLonMenuExpanded), onDismissRequest = { closeLonMenu(isLonMenuExpanded) }) {
                            // Picking E or W reports it with the current texts and latitude
                            // direction, then closes this menu.
                            LonDirectionMenuItems(onTargetCoordsChanged, enteredLat, enteredLon, latDirection, isLonMenuExpanded)
                        }
                    }
                }
                Spacer(Modifier.height(if (isSmallScreen) 4.dp else 8.dp))

                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The keyboard shows a Go action for this field. Pressing it calls
                    // onLocatorSearch, which acts only if a decoded target position exists. The
                    // KeyboardActionScope receiver is passed on as `this`.
                    OutlinedTextField(
                        value = userEnteredLocator,
                        onValueChange = { v -> onLocatorValueChanged(onLocatorEntered, v) },
                        modifier = Modifier.weight(fieldWeight),
                        textStyle = fieldTextStyle,
                        label = { LocatorLabel(isVerySmallScreen) },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                        keyboardActions = KeyboardActions(onGo = { onLocatorSearch(locatorLatLng, scope, isFollowingUser, cameraPositionState, this) }),
                        singleLine = true
                    )
                    // An empty space as wide as the direction buttons above, so the locator field
                    // ends where the coordinate fields end.
                    Spacer(Modifier.width(regionWidth))
                }
            }
        }

        // --- SECTION 2: DATA PANELS (TIME, DISTANCE, PACE) ---
        if (isRecording || targetDistanceKm > 0.0 || targetTimeMin > 0.0 || targetPaceMinKm > 0.0) {
            // The panel appears while recording or when any target is set. Elapsed time counts
            // only while recording with a positive start time; otherwise it is 0, so a target-only
            // panel shows "00:00". The clock is read only when this card recomposes.
            val elapsedTime = if (startTime > 0 && isRecording) System.currentTimeMillis() - startTime else 0L
            // The division by 1000 treats totalDistance as metres, so 2500 becomes 2.5 and is
            // shown as "2.50k". When not recording, the distance is 0.
            val actualDistanceKm = if (isRecording) totalDistance / 1000.0 else 0.0
            Row(
                modifier = Modifier.padding(if (isSmallScreen) 4.dp else 8.dp).fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(if (isSmallScreen) 4.dp else 8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    // The duration is split into hours, minutes and seconds, with the remainders
                    // taking minutes and seconds below 60. For example, 3,725,000 ms gives 1 h, 62
                    // % 60 = 2 min and 3725 % 60 = 5 s, which prints as "1:02:05".
                    val hours = TimeUnit.MILLISECONDS.toHours(elapsedTime)
                    val minutes = TimeUnit.MILLISECONDS.toMinutes(elapsedTime) % 60
                    val seconds = TimeUnit.MILLISECONDS.toSeconds(elapsedTime) % 60
                    // The target time is truncated to whole minutes, so 45.7 becomes "/45m". The
                    // suffix is left out when no target time is set.
                    val targetTimeStr = if (targetTimeMin > 0) "/${targetTimeMin.toInt()}m" else ""
                    // The hours field appears only from one hour up. Below that the format is
                    // minutes and seconds, such as "02:05".
                    val timeStr = if (hours > 0) {
                        String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                    } else {
                        String.format(java.util.Locale.US, "%02d:%02d", minutes, seconds)
                    }
                    Text(text = "Time$targetTimeStr", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), style = labelStyle)
                    Text(text = timeStr, fontWeight = FontWeight.Bold, style = dataValueStyle)
                }

                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    // The target distance is printed with Double's own toString, so 5.0 appears as
                    // "/5.0k" and 2.25 as "/2.25k".
                    val targetDistStr = if (targetDistanceKm > 0) "/${targetDistanceKm}k" else ""
                    Text(text = "Dist$targetDistStr", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), style = labelStyle)
                    // The distance is always shown with two decimals and a "k" suffix, even when
                    // it is 0.
                    Text(text = String.format(java.util.Locale.US, "%.2fk", actualDistanceKm), fontWeight = FontWeight.Bold, style = dataValueStyle)
                }

                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    // The target pace is shown with one decimal, e.g. 5.25 becomes "/5.3" in the
                    // label.
                    val targetPaceStr = if (targetPaceMinKm > 0) "/${String.format(java.util.Locale.US, "%.1f", targetPaceMinKm)}" else ""
                    // Elapsed milliseconds become minutes: 1,800,000 ms is 30.0 min.
                    val timeInMin = elapsedTime / (1000.0 * 60.0)
                    // Pace is minutes per kilometre: 30 minutes over 6 km gives 5.0. With no
                    // distance yet, the pace is 0 and so shows "--".
                    val averagePace = if (actualDistanceKm > 0) timeInMin / actualDistanceKm else 0.0
                    // Only paces above 0 and below 1000 are printed. Right after a start a tiny
                    // distance gives absurd values, e.g. 2 min over 0.001 km is 2000, and that
                    // shows "--" instead.
                    val paceStr = if (averagePace > 0 && averagePace < 1000) String.format(java.util.Locale.US, "%.1f", averagePace) else "--"
                    Text(text = "min/k$targetPaceStr", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), style = labelStyle)
                    Text(text = paceStr, fontWeight = FontWeight.Bold, style = dataValueStyle)
                }
            }
        }
    }
}

// Latitude input: accepts at most 10 characters
internal fun onLatTextChanged(
    onTargetCoordsChanged: (String, String, String, String) -> Unit,
    enteredLon: String,
    latDirection: String,
    lonDirection: String,
    text: String
) {
    // An edit longer than 10 characters is dropped whole rather than cut. Because the field shows
    // the caller's enteredLat, the text stays at its previous value. "-89.123456" is exactly 10
    // characters and still fits.
    if (text.length <= 10) {
        onTargetCoordsChanged(text, enteredLon, latDirection, lonDirection)
    }
}

/**
 * Field label "Lat", 9 sp on very small screens and 10 sp otherwise.
 */
@Composable
internal fun LatLabel(isVerySmallScreen: Boolean) {
    Text(text = "Lat", fontSize = if (isVerySmallScreen) 9.sp else 10.sp)
}

/**
 * Writes the menu flag. Every open and close path for the latitude menu goes through here.
 */
private fun setLatExpanded(latExpanded: MutableState<Boolean>, value: Boolean) {
    latExpanded.value = value
}

/**
 * Reads the latitude menu flag for the DropdownMenu's expanded parameter.
 */
private fun getLatExpanded(latExpanded: MutableState<Boolean>): Boolean {
    return latExpanded.value
}

/**
 * Called from the direction button's click to show the N/S menu.
 */
internal fun openLatMenu(latExpanded: MutableState<Boolean>) {
    setLatExpanded(latExpanded, true)
}

/**
 * The button shows the current latitude direction letter, in extra bold at 12 or 14 sp.
 */
@Composable
internal fun RowScope.LatDirectionButtonText(isSmallScreen: Boolean, latDirection: String) {
    Text(
        text = latDirection,
        fontSize = if (isSmallScreen) 12.sp else 14.sp,
        fontWeight = FontWeight.ExtraBold
    )
}

/**
 * Called on dismissal, such as a tap outside, to hide the N/S menu.
 */
internal fun closeLatMenu(latExpanded: MutableState<Boolean>) {
    setLatExpanded(latExpanded, false)
}

@Composable
internal fun ColumnScope.LatDirectionMenuItems(
    onTargetCoordsChanged: (String, String, String, String) -> Unit,
    enteredLat: String,
    enteredLon: String,
    lonDirection: String,
    latExpanded: MutableState<Boolean>
) {
    // Each click lambda is remembered with the four reported values as keys, so it is rebuilt when
    // any of them changes. Without that, a selection would report stale coordinate text. The
    // MutableState is not a key; it stays the same object because the caller remembers it.
    DropdownMenuItem(
        text = { Text("N") },
        onClick = remember(onTargetCoordsChanged, enteredLat, enteredLon, lonDirection) {
            { onLatNorthSelected(onTargetCoordsChanged, enteredLat, enteredLon, lonDirection, latExpanded) }
        }
    )
    DropdownMenuItem(
        text = { Text("S") },
        onClick = remember(onTargetCoordsChanged, enteredLat, enteredLon, lonDirection) {
            { onLatSouthSelected(onTargetCoordsChanged, enteredLat, enteredLon, lonDirection, latExpanded) }
        }
    )
}

/**
 * Reports "N" as the latitude direction with the current texts and longitude direction, then
 * closes the menu.
 */
internal fun onLatNorthSelected(
    onTargetCoordsChanged: (String, String, String, String) -> Unit,
    enteredLat: String,
    enteredLon: String,
    lonDirection: String,
    latExpanded: MutableState<Boolean>
) {
    // The callback fires before the menu closes; both happen in the same click.
    onTargetCoordsChanged(enteredLat, enteredLon, "N", lonDirection)
    setLatExpanded(latExpanded, false)
}

/**
 * Same as the north handler but reports "S".
 */
internal fun onLatSouthSelected(
    onTargetCoordsChanged: (String, String, String, String) -> Unit,
    enteredLat: String,
    enteredLon: String,
    lonDirection: String,
    latExpanded: MutableState<Boolean>
) {
    onTargetCoordsChanged(enteredLat, enteredLon, "S", lonDirection)
    setLatExpanded(latExpanded, false)
}

// Longitude input: accepts at most 11 characters
internal fun onLonTextChanged(
    onTargetCoordsChanged: (String, String, String, String) -> Unit,
    enteredLat: String,
    latDirection: String,
    lonDirection: String,
    text: String
) {
    // The limit is one character more than for latitude: "-179.123456" is 11 characters. Longer
    // edits are ignored entirely, leaving the field unchanged.
    if (text.length <= 11) {
        onTargetCoordsChanged(enteredLat, text, latDirection, lonDirection)
    }
}

/**
 * Field label "Lon", sized like the latitude label.
 */
@Composable
internal fun LonLabel(isVerySmallScreen: Boolean) {
    Text(text = "Lon", fontSize = if (isVerySmallScreen) 9.sp else 10.sp)
}

/**
 * Reads the longitude menu flag for the DropdownMenu.
 */
private fun getLonExpanded(lonExpanded: MutableState<Boolean>): Boolean {
    return lonExpanded.value
}

/**
 * Writes the longitude menu flag; open and close both go through here.
 */
private fun setLonExpanded(lonExpanded: MutableState<Boolean>, value: Boolean) {
    lonExpanded.value = value
}

/**
 * Called from the longitude direction button to show the E/W menu.
 */
internal fun openLonMenu(lonExpanded: MutableState<Boolean>) {
    setLonExpanded(lonExpanded, true)
}

/**
 * Shows the current longitude direction letter in the button, 12 or 14 sp.
 */
@Composable
internal fun RowScope.LonDirectionButtonText(isSmallScreen: Boolean, lonDirection: String) {
    Text(
        text = lonDirection,
        fontSize = if (isSmallScreen) 12.sp else 14.sp,
        fontWeight = FontWeight.ExtraBold
    )
}

/**
 * Hides the E/W menu when it is dismissed.
 */
internal fun closeLonMenu(lonExpanded: MutableState<Boolean>) {
    setLonExpanded(lonExpanded, false)
}

@Composable
internal fun ColumnScope.LonDirectionMenuItems(
    onTargetCoordsChanged: (String, String, String, String) -> Unit,
    enteredLat: String,
    enteredLon: String,
    latDirection: String,
    lonExpanded: MutableState<Boolean>
) {
    // As for latitude, the click lambdas are keyed on the values they report, so a selection
    // always sends the current text and latitude direction.
    DropdownMenuItem(
        text = { Text("E") },
        onClick = remember(onTargetCoordsChanged, enteredLat, enteredLon, latDirection) {
            { onLonEastSelected(onTargetCoordsChanged, enteredLat, enteredLon, latDirection, lonExpanded) }
        }
    )
    DropdownMenuItem(
        text = { Text("W") },
        onClick = remember(onTargetCoordsChanged, enteredLat, enteredLon, latDirection) {
            { onLonWestSelected(onTargetCoordsChanged, enteredLat, enteredLon, latDirection, lonExpanded) }
        }
    )
}

/**
 * Reports "E" with the current texts and latitude direction, then closes the menu.
 */
internal fun onLonEastSelected(
    onTargetCoordsChanged: (String, String, String, String) -> Unit,
    enteredLat: String,
    enteredLon: String,
    latDirection: String,
    lonExpanded: MutableState<Boolean>
) {
    onTargetCoordsChanged(enteredLat, enteredLon, latDirection, "E")
    setLonExpanded(lonExpanded, false)
}

/**
 * Reports "W" with the current texts and latitude direction, then closes the menu.
 */
internal fun onLonWestSelected(
    onTargetCoordsChanged: (String, String, String, String) -> Unit,
    enteredLat: String,
    enteredLon: String,
    latDirection: String,
    lonExpanded: MutableState<Boolean>
) {
    onTargetCoordsChanged(enteredLat, enteredLon, latDirection, "W")
    setLonExpanded(lonExpanded, false)
}

// Locator input: accepts at most 8 characters, the longest locator that decodes
internal fun onLocatorValueChanged(onLocatorEntered: (String) -> Unit, text: String) {
    // Input longer than 8 characters is ignored rather than truncated, so the previous locator
    // text stays in the field.
    if (text.length <= 8) {
        onLocatorEntered(text)
    }
}

/**
 * Field label "Grid", 9 or 10 sp.
 */
@Composable
internal fun LocatorLabel(isVerySmallScreen: Boolean) {
    Text(text = "Grid", fontSize = if (isVerySmallScreen) 9.sp else 10.sp)
}

// Go on the locator field: with a decoded target, stop following the user and move the camera to it.
internal fun onLocatorSearch(
    locatorLatLng: LatLng?,
    scope: CoroutineScope,
    isFollowingUser: MutableState<Boolean>,
    cameraPositionState: CameraPositionState,
    keyboardActionScope: KeyboardActionScope
) {
    // When no target position was decoded, pressing Go does nothing and follow mode stays as it
    // was.
    if (locatorLatLng != null) {
        // Follow mode is switched off first. Otherwise the next location fix would pull the camera
        // back to the boat through the screen's follow effect.
        isFollowingUser.value = false
        scope.launch { animateToLatLng(cameraPositionState, locatorLatLng) }
    }
}

/**
 * ExposedDropdownMenuBox in the coordinate bar needs the experimental Material 3 opt-in.
 */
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
    onLocatorEntered: (String) -> Unit,
    locationState: List<String>,
    currentSpeedSmoothed: Double,
    unitSystem: UnitSystem,
    lastTrackPoint: LatLng?,
    savedLonDir: String
) {
    // Follow mode: while true, each new location animates the camera to the boat. The follow
    // button toggles it, and the target, LAST, rotate and locator actions turn it off.
    var isFollowingUser by remember { mutableStateOf(true) }
    var showMapSettings by remember { mutableStateOf(false) }
    // Held bearing in whole degrees, starting at 0; it is normalized below for display.
    val bearing = remember { mutableIntStateOf(0) }
    // The camera starts at the saved position at zoom 12. The initializer runs only when the state
    // is first remembered, so later changes to the saved position do not move it.
    val cameraPositionState = rememberCameraPositionState {
        position = CameraPosition.fromLatLngZoom(LatLng(savedLatitude, savedLongitude), 12f)
    }

    // Destructuring a List reads indices 0 to 3, so locationState needs at least four entries or
    // this throws an index exception. Only the description (index 0) and distance text (index 2)
    // are used.
    val (locDesc, _, distText, _) = locationState
    // Width comes from the current configuration in dp. Anything under 380 dp counts as a very
    // small screen.
    val screenWidthDp = context.resources.configuration.screenWidthDp
    val isVerySmallScreen = screenWidthDp < 380

    // A saved position of exactly 0, 0 is treated as nothing saved.
    val hasSavedPosition = savedLatitude != 0.0 || savedLongitude != 0.0
    // For example, "Sats 7/12" counts as a fix and "Sats 0/12" does not. "DIRECT Fix" counts only
    // when a non-zero position was saved. The result colours the fix text.
    val isSatFixed = (locDesc.contains("Sats") && !locDesc.contains("Sats 0/") && !locDesc.contains("Sats: 0/")) ||
            (locDesc == "DIRECT Fix" && hasSavedPosition)

    // The locator text is decoded again only when locatorPrefix changes. A null result, checked
    // throughout, means there is no target: no circle, marker, dashed line or TARGET button, and
    // Go/Done do nothing.
    val locatorLatLng = remember(locatorPrefix) { GridLocatorUtils.decodeMaidenhead(locatorPrefix) }
    val userLatLng = lastLocation?.let { LatLng(it.latitude, it.longitude) }
    val scope = rememberCoroutineScope()
    // The start position is used only when the marker state is first remembered: the fix if
    // present, otherwise the saved point. Later fixes reach the marker through the effect below.
    val markerState = rememberMarkerState(position = userLatLng ?: LatLng(savedLatitude, savedLongitude))

    // Keyed on the LatLng value, so the effect runs again whenever the coordinates change and
    // moves the marker to them.
    LaunchedEffect(userLatLng) {
        if (userLatLng != null) {
            markerState.position = userLatLng
        }
    }

    // A new effect starts for each Location object. A newer fix cancels an animation still running
    // and starts one toward the newer point. With follow mode off, the effect does nothing.
    lastLocation?.let { loc ->
        LaunchedEffect(loc) {
            if (isFollowingUser) {
                // The pan to the boat takes one second and keeps the current zoom, because only
                // the target point is updated.
                cameraPositionState.animate(
                    update = CameraUpdateFactory.newLatLng(LatLng(loc.latitude, loc.longitude)),
                    durationMs = 1000
                )
            }
        }
    }

    // Wraps into [0, 360): -30 gives -30 % 360 = -30, plus 360 = 330, and % 360 stays 330. 400
    // becomes 40.
    val normalizedBearing = (bearing.intValue % 360f + 360f) % 360f

    Box(modifier = Modifier.fillMaxSize()) {
        // A theme change rebuilds the whole map. The camera state is held outside this block, so
        // the view keeps its position and zoom.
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
                // The boat marker appears only once a fix exists, even though its state already
                // holds a saved position.
                if (lastLocation != null) {
                    Marker(state = markerState, title = "My Location")
                }

                // The target marker's state is remembered inside this block and moved by its own
                // effect when the decoded target changes. The circle around it has a 50 m radius,
                // and the marker title is the user's locator text.
                locatorLatLng?.let { target ->
                    val state = rememberMarkerState(position = target)
                    LaunchedEffect(target) {
                        state.position = target
                    }
                    Circle(
                        center = target,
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

                // The track line needs the track setting on and at least one point. Every Location
                // is converted to a LatLng on each recomposition.
                if (showTrack && trackPoints.isNotEmpty()) {
                    Polyline(
                        points = trackPoints.map { LatLng(it.latitude, it.longitude) },
                        color = Color.Yellow
                    )
                }

                // Dashed line from the current position to the target locator
                if (lastLocation != null && locatorLatLng != null) {
                    // A cyan line of 20 px dashes and 10 px gaps, 5 px wide, runs straight from
                    // the latest fix to the target.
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
            // Trip, max speed and bearing sit 120 dp from the top on the left. The max speed is
            // truncated toward zero, so 12.9 shows as "12 kn".
            StatItem("Trip", tripTime, isSmall = isVerySmallScreen)
            StatItem("Max", "${maxSpeed.toInt()} kn", isSmall = isVerySmallScreen)
            // A NaN bearing is shown as "---"; any other value is shown truncated to whole
            // degrees.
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
            // Top-right preview: the "LCL" caption over a locator built from the saved degree
            // values.
            Text(
                text = "LCL",
                style = MaterialTheme.typography.titleMedium,
                fontSize = 10.sp,
                color = MaterialTheme.colorScheme.primary
            )
            // Only the degree text is parsed; savedLatMin and savedLonMin do not enter the
            // preview. "S" negates a positive value, so "33" with S gives -33.0. A value already
            // negative keeps its sign.
            var parsedLat = parseCoordinate(savedLatDeg)
            if (savedLatDir.uppercase() == "S" && parsedLat != null && parsedLat > 0) parsedLat = -parsedLat

            // "W" makes a positive longitude negative, so "70" with W gives -70.0.
            var parsedLon = parseCoordinate(savedLonDeg)
            if (savedLonDir.uppercase() == "W" && parsedLon != null && parsedLon > 0) parsedLon = -parsedLon

            // The preview is the first 6 characters of the computed locator. It stays empty if
            // either degree text fails to parse as a number.
            val locatorPreview = if (parsedLat != null && parsedLon != null) GridLocatorUtils.getMaidenheadLocator(parsedLat, parsedLon).take(6) else ""
            Text(
                text = locatorPreview,
                style = MaterialTheme.typography.titleMedium,
                fontSize = 10.sp,
                color = MaterialTheme.colorScheme.primary
            )
        }

        Column(modifier = Modifier.align(Alignment.TopCenter)) {
            // The coordinate bar is a 76 dp high surface 40 dp below the top, spanning the full
            // width.
            Surface(modifier = Modifier.padding(top = 40.dp).fillMaxWidth().height(76.dp), shape = MaterialTheme.shapes.medium, tonalElevation = 4.dp) {
                Row(modifier = Modifier.fillMaxSize().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // These fields are remembered without keys. They take the saved values once,
                    // on first composition, and later changes to the saved parameters do not reset
                    // what is typed.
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
                    // Minutes accept only digits and '.', at most 7 characters, e.g. "12.3456".
                    // Degrees, just above, accept at most 2 digits.
                    OutlinedTextField(
                        value = enteredLatMin, onValueChange = { v: String -> if (v.length <= 7 && v.all { it.isDigit() || it == '.' }) enteredLatMin = v },
                        label = { Text("Min", fontSize = 10.sp) }, modifier = Modifier.width(62.dp), singleLine = true, shape = RoundedCornerShape(8.dp),
                        textStyle = MaterialTheme.typography.bodySmall.copy(textAlign = TextAlign.Center)
                    )
                    // The read-only direction field anchors the N/S menu. Choosing a letter
                    // updates only the local latDirection and closes the menu. The letter reaches
                    // the caller later, together with the other values in the callbacks below.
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
                    // Same filter as the latitude minutes: digits and '.', up to 7 characters.
                    OutlinedTextField(
                        value = enteredLonMin,
                        onValueChange = { v: String ->
                            if (v.length <= 7 && v.all { it.isDigit() || it == '.' }) {
                                enteredLonMin = v
                                // Submit the coordinates once four decimal places of minutes are entered
                                if (v.contains('.')) {
                                    // The split is limited to two parts, so everything after the
                                    // first dot counts as the decimal part. "7.1234" has four
                                    // decimals and reports the values. "7.123" and "7.12345" do
                                    // not. Every edit that leaves exactly four decimals reports
                                    // again.
                                    val parts = v.split('.', ignoreCase = false, limit = 2)
                                    val decimalPart = parts.getOrElse(1) { "" }
                                    if (decimalPart.length == 4) {
                                        onTargetCoordsChanged(enteredLatDeg, enteredLatMin, latDirection, "W")
                                    }
                                }
                            }
                        },
                        label = { Text("Min", fontSize = 10.sp) }, modifier = Modifier.width(62.dp), singleLine = true, shape = RoundedCornerShape(8.dp),
                        textStyle = MaterialTheme.typography.bodySmall.copy(textAlign = TextAlign.Center)
                    )
                    // On very small screens the direction box is left out entirely. Its field
                    // always shows "W", and its menu offers only W.
                    if (!isVerySmallScreen) {
                        ExposedDropdownMenuBox(expanded = lonExpanded, onExpandedChange = { lonExpanded = it }, modifier = Modifier.width(46.dp)) {
                            OutlinedTextField(
                                value = "W", onValueChange = {}, label = { Text("Dir", fontSize = 10.sp) },
                                readOnly = true, singleLine = true, shape = RoundedCornerShape(8.dp),
                                textStyle = MaterialTheme.typography.bodySmall.copy(textAlign = TextAlign.Center),
                                modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable)
                            )
                            ExposedDropdownMenu(expanded = lonExpanded, onDismissRequest = { lonExpanded = false }) {
                                // Choosing W reports the current values through the callback and
                                // closes the menu.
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
                                // Done on the locator field behaves like Go on the card: with a
                                // decoded target, follow mode turns off and the camera animates
                                // there. The field below is marked as an error when the text is
                                // not empty but does not decode.
                                isFollowingUser = false
                                scope.launch { animateToLatLng(cameraPositionState, locatorLatLng) }
                            }
                        }),
                        textStyle = MaterialTheme.typography.bodySmall,
                        isError = locatorPrefix.isNotEmpty() && GridLocatorUtils.decodeMaidenhead(locatorPrefix) == null
                    )
                }
            }
            // The distance-and-bearing row is hidden for an empty text, "0.0 nm" and "...".
            // Otherwise it shows the distance with the normalized bearing in whole degrees.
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
            // The settings menu has exactly two items, Track and Traffic. Their clicks call the
            // toggles directly and do not close the menu, so several toggles can be made in one
            // visit.
            Box {
                FloatingActionButton(onClick = { showMapSettings = true }, containerColor = MaterialTheme.colorScheme.secondaryContainer, contentColor = MaterialTheme.colorScheme.onSecondaryContainer, modifier = Modifier.size(56.dp)) {
                    Icon(painter = painterResource(id = android.R.drawable.ic_menu_manage), contentDescription = "Map Settings")
                }
                DropdownMenu(expanded = showMapSettings, onDismissRequest = { showMapSettings = false }) {
                    DropdownMenuItem(text = { Text("Track") }, onClick = onToggleTrack)
                    DropdownMenuItem(text = { Text("Traffic") }, onClick = onToggleTraffic)
                }
            }

            // Toggles follow mode. It shows a location icon while following and the text "BOAT"
            // while not following.
            FloatingActionButton(onClick = { isFollowingUser = !isFollowingUser }, containerColor = MaterialTheme.colorScheme.primaryContainer, contentColor = MaterialTheme.colorScheme.onPrimaryContainer, modifier = Modifier.size(56.dp)) {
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

            // The TARGET button needs both a fix and a decoded target. It turns follow mode off
            // before animating, so the next fix does not pull the view back.
            if (userLatLng != null && locatorLatLng != null) {
                FloatingActionButton(onClick = { isFollowingUser = false; scope.launch { animateToLatLng(cameraPositionState, locatorLatLng) } }, containerColor = MaterialTheme.colorScheme.tertiaryContainer, contentColor = MaterialTheme.colorScheme.onTertiaryContainer, modifier = Modifier.size(56.dp)) {
                    Text("TARGET", fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
            }

            // LAST jumps without animation to the last track point. Follow mode is switched off
            // even when there is no such point and the camera stays put.
            FloatingActionButton(onClick = { isFollowingUser = false; if (lastTrackPoint != null) cameraPositionState.move(CameraUpdateFactory.newLatLng(lastTrackPoint)) }, containerColor = MaterialTheme.colorScheme.secondaryContainer, contentColor = MaterialTheme.colorScheme.onSecondaryContainer, modifier = Modifier.size(56.dp)) { Text("LAST", fontSize = 9.sp, fontWeight = FontWeight.Bold) }
            // Rotates the map 45 degrees left. mod keeps the result in [0, 360): bearing 20 gives
            // -25 mod 360 = 335. Zoom, tilt and target are copied from the current position.
            FloatingActionButton(onClick = { isFollowingUser = false; scope.launch { cameraPositionState.move(CameraUpdateFactory.newCameraPosition(CameraPosition.builder(cameraPositionState.position).bearing((cameraPositionState.position.bearing - 45f).mod(360f)).build())) } }, containerColor = MaterialTheme.colorScheme.secondaryContainer, contentColor = MaterialTheme.colorScheme.onSecondaryContainer) { Text("<<", fontSize = 10.sp, fontWeight = FontWeight.Bold) }
            // Rotates the map 45 degrees right: bearing 350 gives 395 mod 360 = 35.
            FloatingActionButton(onClick = { isFollowingUser = false; scope.launch { cameraPositionState.move(CameraUpdateFactory.newCameraPosition(CameraPosition.builder(cameraPositionState.position).bearing((cameraPositionState.position.bearing + 45f).mod(360f)).build())) } }, containerColor = MaterialTheme.colorScheme.secondaryContainer, contentColor = MaterialTheme.colorScheme.onSecondaryContainer) { Text(">>", fontSize = 10.sp, fontWeight = FontWeight.Bold) }
        }

        Column(modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // The large bottom gauge passes 40 as maxSpeed and is fed the smoothed speed.
            Speedometer(modifier = Modifier.size(280.dp), speed = currentSpeedSmoothed, maxSpeed = 40f)
            Spacer(modifier = Modifier.height(12.dp))
            Surface(modifier = Modifier.padding(horizontal = 16.dp), shape = RoundedCornerShape(16.dp), tonalElevation = 4.dp) {
                Row(
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // The speed is truncated to a whole number, so 7.9 shows "7". The minimum
                    // width with end alignment keeps the number from shifting as its digit count
                    // changes.
                    Text(
                        text = "${currentSpeedSmoothed.toInt()} ${unitSystem.speedLabel}",
                        fontSize = 32.sp,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onSurface,
                        modifier = Modifier.widthIn(min = 75.dp),
                        textAlign = TextAlign.End,
                        maxLines = 1
                    )
                    // The fix description is green when isSatFixed holds and red otherwise.
                    Text(
                        text = "| $locDesc",
                        fontSize = 11.sp,
                        color = if (isSatFixed) Color.Green else Color.Red,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            // The attitude panel only exists while showAhrs is true. Its sensor listener is
            // registered only for that time.
            if (showAhrs) {
                Spacer(modifier = Modifier.height(8.dp))
                AHRSScreen(modifier = Modifier.size(160.dp))
            }
        }
    }
}

// The typed degrees as a number, or null when they are not one.
private fun parseCoordinate(text: String): Double? = text.toDoubleOrNull()

// Speed unit of the older boat screen; only its label is shown.
class UnitSystem(val speedLabel: String)

// A small label over its value.
@Composable
private fun StatItem(label: String, value: String, isSmall: Boolean) {
    Column {
        // The label is primary-coloured at 9 or 10 sp; the value below is bold at 14 or 16 sp.
        Text(text = label, fontSize = if (isSmall) 9.sp else 10.sp, color = MaterialTheme.colorScheme.primary)
        Text(text = value, fontSize = if (isSmall) 14.sp else 16.sp, fontWeight = FontWeight.Bold)
    }
}

// Attitude panel: pitch and roll from the device's rotation-vector sensor, drawn as a horizon.
@Composable
fun AHRSScreen(modifier: Modifier = Modifier) {
    // The context supplies the SensorManager and keys the effect, so a new context registers a new
    // listener.
    val context = LocalContext.current
    // Pitch and roll in degrees. They are written from the sensor callback and read by the Canvas,
    // so every reading redraws the horizon.
    var pitch by remember { mutableFloatStateOf(0f) }
    var roll by remember { mutableFloatStateOf(0f) }
    // Registers the listener when the panel enters the composition and unregisters it in onDispose
    // when the panel leaves or the context changes.
    DisposableEffect(context) {
        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // Fresh 3x3 rotation and 3-element orientation arrays are made for each event.
                val rotation = FloatArray(9)
                val orientation = FloatArray(3)
                // Turns the rotation-vector reading into a rotation matrix. getOrientation then
                // fills azimuth, pitch and roll in radians at indices 0, 1 and 2.
                SensorManager.getRotationMatrixFromVector(rotation, event.values)
                SensorManager.getOrientation(rotation, orientation)
                // Only pitch (index 1) and roll (index 2) are kept, converted to degrees; azimuth
                // is ignored.
                pitch = Math.toDegrees(orientation[1].toDouble()).toFloat()
                roll = Math.toDegrees(orientation[2].toDouble()).toFloat()
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }
        // On a device without a rotation-vector sensor nothing is registered, and pitch and roll
        // stay 0, drawing a level horizon.
        sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.let {
            sensorManager.registerListener(listener, it, SensorManager.SENSOR_DELAY_UI)
        }
        onDispose { sensorManager.unregisterListener(listener) }
    }
    // Everything is clipped to a circle, so the oversized ground rectangle shows only inside the
    // round panel.
    Canvas(modifier = modifier.clip(CircleShape)) {
        // Sky over the whole panel, then the ground below the horizon: the horizon turns with the
        // roll and moves with the pitch, the panel's height spanning 90 degrees.
        drawRect(Color(0xFF4FC3F7))
        // The ground layer is rotated by the negative roll around the panel's centre, the default
        // pivot.
        rotate(-roll) {
            // The horizon moves by pitch / 90 of the panel height from the centre. On a 160 px
            // panel, pitch 45 gives 80 + 80 = 160, the bottom edge, and -20 gives about 44.
            val horizonY = center.y + pitch / 90f * size.height
            // The ground starts one width to the left, is three widths wide and two heights tall,
            // so it still covers the panel below the horizon at any roll.
            drawRect(Color(0xFF795548), topLeft = Offset(-size.width, horizonY), size = Size(size.width * 3, size.height * 2))
            drawLine(Color.White, Offset(-size.width, horizonY), Offset(size.width * 2, horizonY), strokeWidth = 2.dp.toPx())
        }
        // A fixed yellow reference bar spans 30% to 70% of the width at the centre. It is drawn
        // outside the rotation, so it never tilts.
        drawLine(Color.Yellow, Offset(size.width * 0.3f, center.y), Offset(size.width * 0.7f, center.y), strokeWidth = 3.dp.toPx())
    }
}

/**
 * Map settings menu body: a "Map Type" caption, one item per map type with a check icon on the
 * current one, a divider, and a theme item. Each item performs its action and then closes the menu
 * through the shared showMapSettings flag.
 */
@Composable
fun ColumnScope.MapSettingsMenuContent(
    onToggleTheme: () -> Unit,
    onSetMapType: (MapType) -> Unit,
    showMapSettings: MutableState<Boolean>,
    mapType: MapType,
    isDarkTheme: Boolean,
) {
    Text(
        text = "Map Type",
        style = MaterialTheme.typography.labelSmall,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
    )

    // Four fixed label and map type pairs, listed in this order. Each click lambda is remembered
    // per callback and type.
    listOf(
        "Satellite" to MapType.SATELLITE,
        "Normal" to MapType.NORMAL,
        "Hybrid" to MapType.HYBRID,
        "Terrain" to MapType.TERRAIN
    ).forEach { (label, type) ->
        val onClick = remember(onSetMapType, type) {
            { onSetMapType(type); showMapSettings.value = false }
        }
        // Clicking sets the chosen type through onSetMapType and then closes the menu.
        DropdownMenuItem(
            text = { Text(label) },
            onClick = onClick,
            leadingIcon = {
                if (mapType == type) {
                    // Only the currently active type shows the check icon; the others leave the
                    // leading slot empty.
                    Icon(painter = painterResource(id = android.R.drawable.checkbox_on_background), contentDescription = null)
                }
            }
        )
    }

    HorizontalDivider()

    // The theme item closes the menu after toggling. Its label and icon name the mode it switches
    // to: "Light Mode" while dark.
    val onThemeClick = remember(onToggleTheme) {
        { onToggleTheme(); showMapSettings.value = false }
    }
    DropdownMenuItem(
        text = { Text(if (isDarkTheme) "Light Mode" else "Dark Mode") },
        onClick = onThemeClick,
        leadingIcon = {
            Icon(painter = painterResource(id = if (isDarkTheme) R.drawable.ic_light_mode else R.drawable.ic_dark_mode), contentDescription = null)
        }
    )
}

/**
 * Each of these three sets its flag to true only; nothing here sets any of them back to false.
 */
fun enableFollowUser(isFollowingUser: MutableState<Boolean>) { isFollowingUser.value = true }
fun openLoadLocationDialog(showLoadLocationDialog: MutableState<Boolean>) { showLoadLocationDialog.value = true }
fun openSaveLocationDialog(showSaveLocationDialog: MutableState<Boolean>) { showSaveLocationDialog.value = true }

/**
 * While recording, this only raises the stop-confirmation flag instead of stopping. When not
 * recording, it calls onToggleRecording directly.
 */
fun toggleRecording(isRecording: Boolean, onToggleRecording: () -> Unit, showStopRecordingDialog: MutableState<Boolean>) {
    if (isRecording) {
        showStopRecordingDialog.value = true
    } else {
        onToggleRecording()
    }
}

/**
 * The record icon shrinks to 18 dp on small screens and otherwise keeps Icon's default size.
 */
@Composable
fun RowScope.RecordIcon(isSmallScreen: Boolean) {
    Icon(
        painter = painterResource(id = R.drawable.ic_record),
        contentDescription = "Record",
        modifier = if (isSmallScreen) Modifier.size(18.dp) else Modifier
    )
}

/**
 * The show-track icon uses the same 18 dp small-screen sizing.
 */
@Composable
fun RowScope.ShowTrackIcon(isSmallScreen: Boolean) {
    Icon(
        painter = painterResource(id = R.drawable.ic_show),
        contentDescription = "Show Track",
        modifier = if (isSmallScreen) Modifier.size(18.dp) else Modifier
    )
}

/**
 * Only raises the terminate dialog flag.
 */
fun openTerminateDialog(showTerminateDialog: MutableState<Boolean>) { showTerminateDialog.value = true }

/**
 * The terminate icon also shrinks to 18 dp on small screens.
 */
@Composable
fun RowScope.TerminateIcon(isSmallScreen: Boolean) {
    Icon(
        painter = painterResource(id = R.drawable.ic_terminate),
        contentDescription = "Terminate",
        modifier = if (isSmallScreen) Modifier.size(18.dp) else Modifier
    )
}

// Wraps an angle into the range (-180, 180].
internal fun normalizeDegree(degree: Float): Float {
    // Steps by whole turns until the value lands in range. 540 becomes 180, 725 goes 365 then 5,
    // and -180 becomes 180, because -180 is excluded. NaN fails both tests and is returned
    // unchanged.
    var result = degree
    while (result <= -180f) result += 360f
    while (result > 180f) result -= 360f
    return result
}
