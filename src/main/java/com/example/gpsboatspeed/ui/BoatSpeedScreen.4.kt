package com.example.gpsboatspeed.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.example.gpsboatspeed.R
import com.google.maps.android.compose.MapType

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

    listOf(
        "Satellite" to MapType.SATELLITE,
        "Normal" to MapType.NORMAL,
        "Hybrid" to MapType.HYBRID,
        "Terrain" to MapType.TERRAIN
    ).forEach { (label, type) ->
        val onClick = remember(onSetMapType, type) {
            { onSetMapType(type); showMapSettings.value = false }
        }
        DropdownMenuItem(
            text = { Text(label) },
            onClick = onClick,
            leadingIcon = {
                if (mapType == type) {
                    Icon(painter = painterResource(id = android.R.drawable.checkbox_on_background), contentDescription = null)
                }
            }
        )
    }

    HorizontalDivider()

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

fun enableFollowUser(isFollowingUser: MutableState<Boolean>) { isFollowingUser.value = true }
fun openLoadLocationDialog(showLoadLocationDialog: MutableState<Boolean>) { showLoadLocationDialog.value = true }
fun openSaveLocationDialog(showSaveLocationDialog: MutableState<Boolean>) { showSaveLocationDialog.value = true }

/**
 * Stopping goes through a confirmation dialog, while starting runs the callback at once, so only
 * one of the two paths ever touches the dialog state.
 */
fun toggleRecording(isRecording: Boolean, onToggleRecording: () -> Unit, showStopRecordingDialog: MutableState<Boolean>) {
    if (isRecording) {
        showStopRecordingDialog.value = true
    } else {
        onToggleRecording()
    }
}

@Composable
fun RowScope.RecordIcon(isSmallScreen: Boolean) {
    Icon(
        painter = painterResource(id = R.drawable.ic_record),
        contentDescription = "Record",
        modifier = if (isSmallScreen) Modifier.size(18.dp) else Modifier
    )
}

@Composable
fun RowScope.ShowTrackIcon(isSmallScreen: Boolean) {
    Icon(
        painter = painterResource(id = R.drawable.ic_show),
        contentDescription = "Show Track",
        modifier = if (isSmallScreen) Modifier.size(18.dp) else Modifier
    )
}

fun openTerminateDialog(showTerminateDialog: MutableState<Boolean>) { showTerminateDialog.value = true }

@Composable
fun RowScope.TerminateIcon(isSmallScreen: Boolean) {
    Icon(
        painter = painterResource(id = R.drawable.ic_terminate),
        contentDescription = "Terminate",
        modifier = if (isSmallScreen) Modifier.size(18.dp) else Modifier
    )
}

// Wraps an angle into the range (-180, 180].
private fun normalizeDegree(degree: Float): Float {
    var result = degree
    // For example, 540 becomes 180 and -540 becomes 180, since -180 itself is outside the range.
    while (result <= -180f) result += 360f
    while (result > 180f) result -= 360f
    return result
}
