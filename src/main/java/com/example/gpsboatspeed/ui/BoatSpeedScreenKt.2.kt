package com.example.gpsboatspeed.ui

import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.example.gpsboatspeed.data.SavedLocation

// State accessors for the screen's dialog and location flags, and the composable pieces
// for the recording toggle, stop and terminate dialogs, the delete dialog, and the
// location name field.

private fun MutableState<Boolean>.isFollowingUser(): Boolean = value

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
 * This has the same effect as the cancel button, for closing the dialog outside a click handler.
 */
internal fun hideStopRecordingDialog(showStopRecordingDialog: MutableState<Boolean>) {
    showStopRecordingDialog.setShowStopRecordingDialog(false)
}

@Composable
internal fun ToggleRecordingButton(
    onToggleRecording: () -> Unit,
    showStopRecordingDialog: MutableState<Boolean>,
) {
    // The flag is cleared before the callback runs, so the dialog stays closed even if the
    // callback throws.
    Button(onClick = {
        showStopRecordingDialog.setShowStopRecordingDialog(false)
        onToggleRecording()
    }
    ) {
        Text(text = "Stop Recording")
    }
}

@Composable
internal fun StopRecordingCancelButton(showStopRecordingDialog: MutableState<Boolean>) {
    TextButton(onClick = { showStopRecordingDialog.setShowStopRecordingDialog(false) }) {
        Text(text = "Cancel")
    }
}

internal fun hideTerminateDialog(showTerminateDialog: MutableState<Boolean>) {
    showTerminateDialog.setShowTerminateDialog(false)
}

@Composable
internal fun TerminateButton(
    onTerminate: () -> Unit,
    showTerminateDialog: MutableState<Boolean>,
) {
    // The same order as the stop button: hide first, then act, so a failing callback cannot leave
    // the dialog open.
    Button(onClick = {
        showTerminateDialog.setShowTerminateDialog(false)
        onTerminate()
    }) {
        Text(text = "Terminate")
    }
}

@Composable
internal fun TerminateCancelButton(showTerminateDialog: MutableState<Boolean>) {
    TextButton(onClick = { showTerminateDialog.setShowTerminateDialog(false) }) {
        Text(text = "Cancel")
    }
}

internal fun clearLocationToDelete(locationToDelete: MutableState<SavedLocation?>) {
    locationToDelete.setLocationToDelete(null)
}

@Composable
internal fun DeleteConfirmText(locationToDelete: MutableState<SavedLocation?>) {
    // A null location here interpolates as the literal text "null".
    Text("Are you sure you want to delete '${locationToDelete.locationToDelete()?.id}'?")
}

@Composable
internal fun DeleteButton(
    onDeleteSavedLocation: (SavedLocation) -> Unit,
    locationToDelete: MutableState<SavedLocation?>,
) {
    // The location is read before it is cleared; clearing first would leave nothing to pass on, so
    // nothing would be deleted. The callback runs only when a location is set. Either way, the
    // state ends as null, which closes the dialog.
    Button(onClick = {
        locationToDelete.locationToDelete()?.let { onDeleteSavedLocation(it) }
        locationToDelete.setLocationToDelete(null)
    }) {
        Text("Delete")
    }
}

@Composable
internal fun DeleteCancelButton(locationToDelete: MutableState<SavedLocation?>) {
    TextButton(onClick = { locationToDelete.setLocationToDelete(null) }) {
        Text("Cancel")
    }
}

internal fun hideSaveLocationDialog(showSaveLocationDialog: MutableState<Boolean>) {
    showSaveLocationDialog.setShowSaveLocationDialog(false)
}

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
