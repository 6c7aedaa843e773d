package com.example.gpsboatspeed.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.example.gpsboatspeed.data.SavedLocation

// Location code of the boat speed screen: the save buttons, the cancel button and
// the dropdown list of saved locations.
//
// Declared elsewhere in this screen's code:
//   internal fun loadSavedLocationClick(onLoadSavedLocation: (SavedLocation) -> Unit, loc: SavedLocation, showLoadLocationDialog: MutableState<Boolean>): Unit
//   @Composable internal fun deleteLocationIcon(loc: SavedLocation, locationToDelete: MutableState<SavedLocation?>)
@Composable
private fun SaveLocationButtons(
    onSaveCurrentTarget: (String) -> Unit,
    onSaveCurrentLocation: (String) -> Unit,
    newLocationId: MutableState<String>,
    showSaveLocationDialog: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Both save buttons stay disabled while the typed id is empty or only whitespace, so the
        // callbacks never receive a blank id.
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
        // The id is passed to the callback before it is cleared, and closing the dialog comes
        // last.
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

// region CancelSaveButton.
// Inner composable for Cancel Button.
@Composable
private fun CancelSaveButton(
    newLocationId: MutableState<String>,
    showSaveLocationDialog: MutableState<Boolean>
) {
    // Cancel also clears the typed id, so the dialog opens empty next time instead of keeping an
    // abandoned name.
    TextButton(
        onClick = {
            newLocationId.value = ""
            showSaveLocationDialog.value = false
        }
    ) {
        Text("Cancel")
    }
}

// endregion

// region ShowLoadLocationDialog.
private fun dismissLoadLocationDialog(showLoadLocationDialog: MutableState<Boolean>) {
    // This only hides the dialog and leaves all other state unchanged.
    showLoadLocationDialog.value = false
}

// endregion

@Composable
private fun SavedLocationsMenu(
    savedLocations: List<SavedLocation>,
    onLoadSavedLocation: (SavedLocation) -> Unit,
    showLoadLocationDialog: MutableState<Boolean>,
    locationToDelete: MutableState<SavedLocation?>
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // An empty list shows a message rather than a menu with no items.
        if (savedLocations.isEmpty() == true) {
            Text("No saved locations.")
        } else {
            val iterator = savedLocations.iterator()
            while (iterator.hasNext()) {
                val loc = iterator.next()

                // One item per saved location, in list order. The shared dialog state goes to the
                // click handler and the shared delete state goes to the trailing icon.
                DropdownMenuItem(
                    text = {
                        Text(
                            text = buildAnnotatedString {
                                // The id is bold so it stands apart from the location text after
                                // it.
                                withStyle(
                                    style = SpanStyle(
                                        fontWeight = FontWeight.Bold
                                    )
                                ) { append(loc.id) }
                                // Show the grid square when there is one, else the coordinates.
                                if (loc.grid != null) {
                                    append(" (Grid: " + loc.grid + ")")
                                } else {
                                    // Each coordinate is followed directly by its direction, with
                                    // no space between them.
                                    append(" (${loc.lat}${loc.latDir}, ${loc.lon}${loc.lonDir})")
                                }

                            }
                        )
                    },
                    onClick = {
                        loadSavedLocationClick(onLoadSavedLocation, loc, showLoadLocationDialog)
                    },
                    trailingIcon = {
                        deleteLocationIcon(loc, locationToDelete)
                    }
                )
            }
        }
    }
}
