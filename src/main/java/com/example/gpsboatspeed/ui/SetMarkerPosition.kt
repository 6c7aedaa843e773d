package com.example.gpsboatspeed.ui

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.MarkerState

// Ustawia marker w podanej pozycji i pokazuje jego okno informacyjne.

private suspend fun setMarkerPosition(markerState: MarkerState, latLng: LatLng) {
    markerState.position = latLng
    // The position is set first so that the info window opens over the new location.
    markerState.showInfoWindow()
}
