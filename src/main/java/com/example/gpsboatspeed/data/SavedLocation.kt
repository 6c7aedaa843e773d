/*
 * Plain value holder for a saved point with coordinates, directions, optional grid.
 */
package com.example.gpsboatspeed.data

data class SavedLocation(
    val id: String,
    val lat: Double = 0.0,
    val lon: Double = 0.0,
    val latDir: String = "",
    val lonDir: String = "",
    val grid: String? = null,
)
