@file:JvmName("BoatSpeedScreenKt")

package com.example.gpsboatspeed.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.gpsboatspeed.data.SavedLocation

// Loads the picked saved location and closes the load dialog.
internal fun loadSavedLocationAndClose(onLoadSavedLocation: (SavedLocation) -> Unit, loc: SavedLocation, showLoadLocationDialog: MutableState<Boolean>): Unit {
    // The callback runs before the dialog closes, so if it throws, the dialog stays open.
    onLoadSavedLocation(loc)
    showLoadLocationDialog.value = false
    return Unit
}

// Delete button of a saved location row; the click handler is remembered per location.
@Composable
internal fun DeleteLocationButton(loc: SavedLocation, locationToDelete: MutableState<SavedLocation?>) {
    // Keyed on loc so a row that is recomposed with a different location gets a new handler,
    // instead of one that still marks the previous location.
    val onClick = remember(loc) {
        { requestDeleteLocation(loc, locationToDelete) }
    }
    IconButton(onClick = onClick) {
        Icon(Icons.Default.Delete, contentDescription = "Delete")
    }
}

// Marks the location as the one to confirm for deletion.
internal fun requestDeleteLocation(loc: SavedLocation, locationToDelete: MutableState<SavedLocation?>): Unit  {
    // This only records the pending choice and deletes nothing; a later tap replaces an earlier
    // unconfirmed one.
    locationToDelete.value = loc
    return Unit
}

// Dismiss button of the load location dialog.
@Composable
internal fun LoadLocationDismissButton(showLoadLocationDialog: MutableState<Boolean>) {
    // With no key, the first state object passed stays captured, so callers must pass the same
    // state on every recomposition.
    val onClick = remember {
        { closeLoadLocationDialog(showLoadLocationDialog) }
    }
    TextButton(onClick = onClick) {
        Text("Cancel")
    }
}

/**
 * Setting false again when the dialog is already closed changes nothing, so repeated dismissals
 * are harmless.
 */
internal fun closeLoadLocationDialog(showLoadLocationDialog: MutableState<Boolean>): Unit  {
    showLoadLocationDialog.value = false
    return Unit
}

// Card content asking the user to grant location access.
@Composable
internal fun PermissionRequestContent(onRequestPermission: () -> Unit, cardScope: ColumnScope) {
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
