package com.example.gpsboatspeed.utils

import com.google.android.gms.maps.model.LatLng

// Maidenhead grid locator: pairs of field (A-R), square (0-9), subsquare (a-x) and extended
// square (0-9), longitude first in each pair.
object GridLocatorUtils {

    // Six characters, e.g. 52.5200 N, 13.4050 E gives "JO62qm".
    fun getMaidenheadLocator(latitude: Double, longitude: Double): String {
        val lon = (longitude + 180.0).coerceIn(0.0, 359.999999)
        val lat = (latitude + 90.0).coerceIn(0.0, 179.999999)
        return buildString {
            append('A' + (lon / 20).toInt())
            append('A' + (lat / 10).toInt())
            append('0' + ((lon % 20) / 2).toInt())
            append('0' + (lat % 10).toInt())
            append('a' + ((lon % 2) * 12).toInt())
            append('a' + ((lat % 1) * 24).toInt())
        }
    }

    // The centre of the square that 2, 4, 6 or 8 characters name, in either case; null for
    // anything that is not a locator.
    fun decodeMaidenhead(locator: String): LatLng? {
        if (locator.isEmpty() || locator.length > 8 || locator.length % 2 != 0) return null
        val text = locator.uppercase()
        var lon = -180.0
        var lat = -90.0
        var lonSize = 360.0
        var latSize = 180.0
        for (pair in 0 until text.length / 2) {
            val (first, count) = when (pair) {
                0 -> 'A' to 18
                2 -> 'A' to 24
                else -> '0' to 10
            }
            val x = text[pair * 2] - first
            val y = text[pair * 2 + 1] - first
            if (x !in 0 until count || y !in 0 until count) return null
            lonSize /= count
            latSize /= count
            lon += x * lonSize
            lat += y * latSize
        }
        return LatLng(lat + latSize / 2, lon + lonSize / 2)
    }
}
