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
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.gpsboatspeed.ui.components.Speedometer
import com.example.gpsboatspeed.utils.GridLocatorUtils
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope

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
    // Font padding is turned off, and line height is tightened on small screens, so bold text fits
    // inside the reduced field sizes.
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
    val labelStyle = if (isSmallScreen) MaterialTheme.typography.labelSmall.copy(fontSize = 8.sp) else MaterialTheme.typography.labelSmall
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
                    Speedometer(
                        modifier = Modifier.size(if (isVerySmallScreen) 80.dp else if (isSmallScreen) 110.dp else 140.dp),
                        speed = speed, speedLimit = 60f
                    )
                    Text("km/h", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), fontSize = if (isSmallScreen) 10.sp else 12.sp, fontWeight = FontWeight.Medium)

                    // Accuracy is in metres, and 0 is taken to mean no fix yet. Below 10 m is
                    // GOOD, 10 m up to under 20 m is MOD, and anything else is POOR.
                    val (statusColor: Color, statusText: String) = when {
                        gpsAccuracy == 0f -> Pair(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f), "INIT")
                        gpsAccuracy < 10 -> Pair(Color.Green, "GOOD")
                        gpsAccuracy < 20 -> Pair(Color.Yellow, "MOD")
                        else -> Pair(Color.Red, "POOR")
                    }

                    // The figure is shown only when positive and is rounded to whole metres, e.g.
                    // 7.6 gives "(8m)". Locale.US keeps the output independent of the device
                    // locale.
                    val accuracyText = if (gpsAccuracy > 0f) String.format(java.util.Locale.US, "(%.0fm)", gpsAccuracy) else ""

                    Column(modifier = Modifier.padding(top = 2.dp), horizontalAlignment = Alignment.Start) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                text = buildAnnotatedString {
                                    // Only the "GPS: " prefix is bold. The status and accuracy
                                    // follow in normal weight, separated by a space that remains
                                    // even when no accuracy is shown.
                                    withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) { append("GPS: ") }
                                    append("$statusText $accuracyText")
                                },
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                                style = labelStyle
                            )
                            Spacer(Modifier.width(4.dp))
                            Box(modifier = Modifier.size(6.dp).background(statusColor, CircleShape))
                        }

                        if (lastLocation != null) {
                            // The locator is recomputed from the latest fix on every
                            // recomposition. It is only shown once a location exists.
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
                            // Locale.US keeps the decimal point a dot, so the comma between
                            // latitude and longitude stays unambiguous.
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
                // The header is dropped on very small screens to save vertical space for the three
                // fields.
                if (!isVerySmallScreen) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("TARGET (Dec)", color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.ExtraBold, style = labelStyle)
                    }
                }

                // The same width is used for both direction button boxes and the locator row
                // spacer. All three must match for the fields to line up.
                val regionWidth = if (isSmallScreen) 35.dp else 45.dp
                val fieldWeight = 1f

                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    OutlinedTextField(
                        value = enteredLat,
                        onValueChange = { v -> onLatitudeChanged(onTargetCoordsChanged, enteredLon, latDirection, lonDirection, v) },
                        modifier = Modifier.weight(fieldWeight),
                        textStyle = fieldTextStyle,
                        label = { latitudeLabel(isVerySmallScreen) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Next),
                        singleLine = true
                    )
                    // Each direction menu keeps its own open/closed state, remembered across
                    // recompositions of this composable.
                    val isLatMenuExpanded = remember { mutableStateOf(false) }
                    Box(modifier = Modifier.width(regionWidth), contentAlignment = Alignment.TopStart) {
                        TextButton(
                            onClick = { onLatDirectionButtonClick(isLatMenuExpanded) },
                            contentPadding = PaddingValues(0.dp)
                        ) {
                            latitudeDirectionLabel(isSmallScreen, latDirection)
                        }
                        DropdownMenu(expanded = isLatDirectionMenuExpanded(isLatMenuExpanded), onDismissRequest = { dismissLatDirectionMenu(isLatMenuExpanded) }) {
                            // The menu gets the current latitude, longitude and longitude
                            // direction so a new latitude direction is reported together with the
                            // rest of the target.
                            latitudeDirectionMenu(onTargetCoordsChanged, enteredLat, enteredLon, lonDirection, isLatMenuExpanded)
                        }
                    }
                }
                Spacer(Modifier.height(if (isSmallScreen) 4.dp else 8.dp))

                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    OutlinedTextField(
                        value = enteredLon,
                        onValueChange = { v -> onLongitudeChanged(onTargetCoordsChanged, enteredLat, latDirection, lonDirection, v) },
                        modifier = Modifier.weight(fieldWeight),
                        textStyle = fieldTextStyle,
                        label = { longitudeLabel(isVerySmallScreen) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal, imeAction = ImeAction.Next),
                        singleLine = true
                    )
                    // Kept separate from the latitude menu state so opening one menu never opens
                    // the other.
                    val isLonMenuExpanded = remember { mutableStateOf(false) }
                    Box(modifier = Modifier.width(regionWidth), contentAlignment = Alignment.TopStart) {
                        TextButton(
                            onClick = { onLonDirectionButtonClick(isLonMenuExpanded) },
                            contentPadding = PaddingValues(0.dp)
                        ) {
                            longitudeDirectionLabel(isSmallScreen, lonDirection)
                        }
                        DropdownMenu(expanded = isLonDirectionMenuExpanded(isLonMenuExpanded), onDismissRequest = { dismissLonDirectionMenu(isLonMenuExpanded) }) {
                            // Mirrors the latitude menu: the current latitude direction and both
                            // values are passed so a new longitude direction is reported alongside
                            // them.
                            longitudeDirectionMenu(onTargetCoordsChanged, enteredLat, enteredLon, latDirection, isLonMenuExpanded)
                        }
                    }
                }
                Spacer(Modifier.height(if (isSmallScreen) 4.dp else 8.dp))

                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    OutlinedTextField(
                        value = userEnteredLocator,
                        onValueChange = { v -> onLocatorValueChanged(onLocatorEntered, v) },
                        modifier = Modifier.weight(fieldWeight),
                        textStyle = fieldTextStyle,
                        label = { locatorLabel(isVerySmallScreen) },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                        keyboardActions = KeyboardActions(onGo = { onLocatorSearch(locatorLatLng, scope, isFollowingUser, cameraPositionState, this) }),
                        singleLine = true
                    )
                    // A spacer the width of the direction buttons keeps the locator field the same
                    // width as the coordinate fields above it.
                    Spacer(Modifier.width(regionWidth))
                }
            }
        }

        // --- SECTION 2: DATA PANELS (TIME, DISTANCE, PACE) ---
        if (isRecording || targetDistanceKm > 0.0 || targetTimeMin > 0.0 || targetPaceMinKm > 0.0) {
            // Elapsed time is read from the wall clock during composition, so it only moves when
            // something else causes a recomposition. It stays 0 until recording has started and
            // startTime is set.
            val elapsedTime = if (startTime > 0 && isRecording) System.currentTimeMillis() - startTime else 0L
            // totalDistance is in metres. When not recording, the panels show zero even if targets
            // are set.
            val actualDistanceKm = if (isRecording) totalDistance / 1000.0 else 0.0
            Row(
                modifier = Modifier.padding(if (isSmallScreen) 4.dp else 8.dp).fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(if (isSmallScreen) 4.dp else 8.dp),
                verticalAlignment = Alignment.Top
            ) {
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    // Hours are not wrapped, while minutes and seconds are. For example, 3,725,000
                    // ms gives 1 h, 2 min, 5 s, shown as "1:02:05". Under an hour it shows as
                    // "mm:ss".
                    val hours = TimeUnit.MILLISECONDS.toHours(elapsedTime)
                    val minutes = TimeUnit.MILLISECONDS.toMinutes(elapsedTime) % 60
                    val seconds = TimeUnit.MILLISECONDS.toSeconds(elapsedTime) % 60
                    // toInt truncates, so a 45.9 minute target shows as "/45m".
                    val targetTimeStr = if (targetTimeMin > 0) "/${targetTimeMin.toInt()}m" else ""
                    val timeStr = if (hours > 0) {
                        String.format(java.util.Locale.US, "%d:%02d:%02d", hours, minutes, seconds)
                    } else {
                        String.format(java.util.Locale.US, "%02d:%02d", minutes, seconds)
                    }
                    Text(text = "Time$targetTimeStr", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), style = labelStyle)
                    Text(text = timeStr, fontWeight = FontWeight.Bold, style = dataValueStyle)
                }

                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    // The target uses Double's default text, so 5 km shows as "/5.0k".
                    val targetDistStr = if (targetDistanceKm > 0) "/${targetDistanceKm}k" else ""
                    Text(text = "Dist$targetDistStr", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), style = labelStyle)
                    Text(text = String.format(java.util.Locale.US, "%.2fk", actualDistanceKm), fontWeight = FontWeight.Bold, style = dataValueStyle)
                }

                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    val targetPaceStr = if (targetPaceMinKm > 0) "/${String.format(java.util.Locale.US, "%.1f", targetPaceMinKm)}" else ""
                    // Pace is minutes per km, e.g. 30 min over 5.0 km gives 6.0. The distance
                    // check avoids dividing by zero. The 1000 cap shows "--" for huge values just
                    // after starting, e.g. 2 min over 0.001 km would be 2000.
                    val timeInMin = elapsedTime / (1000.0 * 60.0)
                    val averagePace = if (actualDistanceKm > 0) timeInMin / actualDistanceKm else 0.0
                    val paceStr = if (averagePace > 0 && averagePace < 1000) String.format(java.util.Locale.US, "%.1f", averagePace) else "--"
                    Text(text = "min/k$targetPaceStr", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), style = labelStyle)
                    Text(text = paceStr, fontWeight = FontWeight.Bold, style = dataValueStyle)
                }
            }
        }
    }
}
