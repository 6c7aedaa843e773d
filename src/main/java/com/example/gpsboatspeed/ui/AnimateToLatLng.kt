/*
 * Suspending helper that moves a map camera to one point at a fixed zoom.
 */
package com.example.gpsboatspeed.ui

import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.compose.CameraPositionState

// Animowana animacja kamery do podanej pozycji na mapie.

internal suspend fun animateToLatLng(cameraPositionState: CameraPositionState, latLng: LatLng) {
    // Zoom is always 12, whatever the current zoom; the call suspends the caller while the camera
    // animates.
    cameraPositionState.animate(
        update = CameraUpdateFactory.newLatLngZoom(latLng, 12f)
    )
}
