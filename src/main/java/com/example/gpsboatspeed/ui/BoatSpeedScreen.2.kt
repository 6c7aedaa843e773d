package com.example.gpsboatspeed.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Latitude input: accepts at most 10 characters
internal fun onLatTextChanged(
    onTargetCoordsChanged: (String, String, String, String) -> Unit,
    enteredLon: String,
    latDirection: String,
    lonDirection: String,
    it: String
) {
    // An edit that would go over 10 characters is dropped whole, not cut short, so the field keeps
    // its previous text. Ten characters fits a value like "90.0000000".
    if (it.length <= 10) {
        onTargetCoordsChanged(it, enteredLon, latDirection, lonDirection)
    }
}

@Composable
internal fun LatLabel(isVerySmallScreen: Boolean) {
    Text(text = "Lat", fontSize = if (isVerySmallScreen) 9.sp else 10.sp)
}

private fun setLatExpanded(latExpanded: MutableState<Boolean>, value: Boolean) {
    latExpanded.value = value
}

private fun getLatExpanded(latExpanded: MutableState<Boolean>): Boolean {
    return latExpanded.value
}

internal fun openLatMenu(latExpanded: MutableState<Boolean>) {
    setLatExpanded(latExpanded, true)
}

@Composable
internal fun RowScope.LatDirectionButtonText(isSmallScreen: Boolean, latDirection: String) {
    Text(
        text = latDirection,
        fontSize = if (isSmallScreen) 12.sp else 14.sp,
        fontWeight = FontWeight.ExtraBold
    )
}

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
    // The remember keys list every string the click lambda captures, so a tap reports the current
    // coordinates rather than values from an earlier composition.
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

internal fun onLatNorthSelected(
    onTargetCoordsChanged: (String, String, String, String) -> Unit,
    enteredLat: String,
    enteredLon: String,
    lonDirection: String,
    latExpanded: MutableState<Boolean>
) {
    // Arguments follow the callback's order: latitude text, longitude text, latitude direction,
    // longitude direction. Only the latitude direction changes here.
    onTargetCoordsChanged(enteredLat, enteredLon, "N", lonDirection)
    // The menu closes only after the new direction has been reported.
    setLatExpanded(latExpanded, false)
}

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
    it: String
) {
    // Longitude allows one more character than latitude because its degrees run to three digits,
    // e.g. "180.0000000" is 11 characters.
    if (it.length <= 11) {
        onTargetCoordsChanged(enteredLat, it, latDirection, lonDirection)
    }
}

@Composable
internal fun LonLabel(isVerySmallScreen: Boolean) {
    Text(text = "Lon", fontSize = if (isVerySmallScreen) 9.sp else 10.sp)
}

private fun getLonExpanded(lonExpanded: MutableState<Boolean>): Boolean {
    return lonExpanded.value
}

private fun setLonExpanded(lonExpanded: MutableState<Boolean>, value: Boolean) {
    lonExpanded.value = value
}

internal fun openLonMenu(lonExpanded: MutableState<Boolean>) {
    setLonExpanded(lonExpanded, true)
}

@Composable
internal fun RowScope.LonDirectionButtonText(isSmallScreen: Boolean, lonDirection: String) {
    Text(
        text = lonDirection,
        fontSize = if (isSmallScreen) 12.sp else 14.sp,
        fontWeight = FontWeight.ExtraBold
    )
}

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
    // These items are keyed like the latitude ones, so a change to any captured string builds a
    // new click lambda.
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

internal fun onLonEastSelected(
    onTargetCoordsChanged: (String, String, String, String) -> Unit,
    enteredLat: String,
    enteredLon: String,
    latDirection: String,
    lonExpanded: MutableState<Boolean>
) {
    // Only the longitude direction is replaced. The other three values pass through unchanged.
    onTargetCoordsChanged(enteredLat, enteredLon, latDirection, "E")
    setLonExpanded(lonExpanded, false)
}
