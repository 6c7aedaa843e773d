/*
 * Holds the Compose snapshot state for a GPS speed screen: smoothed and maximum speed, the
 * recording session's totals, pace targets, a navigation target entered as a grid locator or as
 * latitude/longitude with direction letters, and up to 10 saved locations kept as JSON in
 * SharedPreferences. Location fixes come in through updateLocation, which stores the fix,
 * refreshes distance and bearing to the target and feeds a three-reading moving average. The
 * target-entry methods set the typed fields and then route through updateTarget. The save methods
 * build a SavedLocation, insert or replace it by id and rewrite the whole list, so initPersistence
 * must run first or the stored list is overwritten by whatever is in memory.
 */
package com.example.gpsboatspeed

import android.content.Context
import android.location.Location
import android.widget.Toast
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.ViewModel
import com.example.gpsboatspeed.data.SavedLocation
import com.example.gpsboatspeed.utils.GridLocatorUtils
import com.google.android.gms.maps.model.LatLng
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.google.maps.android.compose.MapType

/**
 * Each private state holder below is exposed through a plain property further down, so composables
 * that read the property recompose when it changes.
 */
class MainViewModel : ViewModel() {
    // State Backing Fields
    private val speedState = mutableDoubleStateOf(0.0)
    /**
     * Only ever raised by updateLocation, and reset to 0 when toggleRecording starts a session.
     */
    private val maxSpeedState = mutableDoubleStateOf(0.0)
    private val isTrackingState = mutableStateOf(false)
    private val locationPermissionGrantedState = mutableStateOf(false)
    private val lastLocationState = mutableStateOf<Location?>(null)
    private val gpsAccuracyState = mutableFloatStateOf(0f)
    private val isRecordingState = mutableStateOf(false)
    private val showTrackState = mutableStateOf(false)
    private val mapTypeState = mutableStateOf(MapType.HYBRID)
    private val isDarkThemeState = mutableStateOf(false)
    private val totalDistanceState = mutableDoubleStateOf(0.0)
    private val startTimeState = mutableLongStateOf(0L)
    /**
     * Stays true until setTargets is called; nothing else in this class clears it.
     */
    private val showStartupDialogState = mutableStateOf(true)
    
    // Target States
    private val targetDistanceKmState = mutableDoubleStateOf(0.0)
    /**
     * The three targets are stored exactly as passed to setTargets, with no value derived from the
     * others.
     */
    private val targetTimeMinState = mutableDoubleStateOf(0.0)
    private val targetPaceMinKmState = mutableDoubleStateOf(0.0)

    // Locator State
    private val userEnteredLocatorState = mutableStateOf("")
    private val enteredLatState = mutableStateOf("")
    private val enteredLonState = mutableStateOf("")
    /**
     * updateTargetCoords negates only on exactly "S" or "W", so any other letter is treated as
     * north or east.
     */
    private val latDirectionState = mutableStateOf("S")
    private val lonDirectionState = mutableStateOf("E")
    /**
     * Null means there is no target, and updateLocation then leaves distance and bearing
     * untouched.
     */
    private val locatorLatLngState = mutableStateOf<LatLng?>(null)
    private val bearingToTargetState = mutableFloatStateOf(0f)
    /**
     * Metres from Location.distanceBetween; the bearing beside it is the initial bearing in
     * degrees.
     */
    private val distanceToTargetState = mutableDoubleStateOf(0.0)

    // Saved Locations Persistence
    var savedLocations: SnapshotStateList<SavedLocation> = mutableStateListOf<SavedLocation>()

    /**
     * With no stored key the list is left as it is; on a parse error the stack trace is printed
     * and the list is left unchanged, because clear runs only after fromJson succeeds.
     */
    fun initPersistence(context: Context) {
        val prefs = context.getSharedPreferences("saved_locations", Context.MODE_PRIVATE)
        val json = prefs.getString("locations_json", null)
        if (json != null) {
            try {
                // The anonymous TypeToken subclass keeps the generic List<SavedLocation> type that
                // erasure would otherwise lose, so Gson builds SavedLocation elements.
                val type = object : TypeToken<List<SavedLocation>>() {}.type
                val list: List<SavedLocation> = Gson().fromJson(json, type)
                savedLocations.clear()
                savedLocations.addAll(list)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun saveToDisk(context: Context) {
        val prefs = context.getSharedPreferences("saved_locations", Context.MODE_PRIVATE)
        // Serializes a snapshot copy of the list, and apply writes the preferences in the
        // background without blocking.
        val json = Gson().toJson(savedLocations.toList())
        prefs.edit().putString("locations_json", json).apply()
    }

    // Getters and Setters
    var speed: Double
        get() = speedState.doubleValue
        set(value) { speedState.doubleValue = value }

    var maxSpeed: Double
        get() = maxSpeedState.doubleValue
        set(value) { maxSpeedState.doubleValue = value }

    var isTracking: Boolean
        get() = isTrackingState.value
        set(value) { isTrackingState.value = value }

    var locationPermissionGranted: Boolean
        get() = locationPermissionGrantedState.value
        set(value) { locationPermissionGrantedState.value = value }

    var lastLocation: Location?
        get() = lastLocationState.value
        set(value) { lastLocationState.value = value }

    var gpsAccuracy: Float
        get() = gpsAccuracyState.floatValue
        set(value) { gpsAccuracyState.floatValue = value }

    var isRecording: Boolean
        get() = isRecordingState.value
        set(value) { isRecordingState.value = value }

    var showTrack: Boolean
        get() = showTrackState.value
        set(value) { showTrackState.value = value }

    var mapType: MapType
        get() = mapTypeState.value
        set(value) { mapTypeState.value = value }

    var isDarkTheme: Boolean
        get() = isDarkThemeState.value
        set(value) { isDarkThemeState.value = value }

    var totalDistance: Double
        get() = totalDistanceState.doubleValue
        set(value) { totalDistanceState.doubleValue = value }

    var startTime: Long
        get() = startTimeState.longValue
        set(value) { startTimeState.longValue = value }

    var showStartupDialog: Boolean
        get() = showStartupDialogState.value
        set(value) { showStartupDialogState.value = value }

    var targetDistanceKm: Double
        get() = targetDistanceKmState.doubleValue
        set(value) { targetDistanceKmState.doubleValue = value }
    var targetTimeMin: Double
        get() = targetTimeMinState.doubleValue
        set(value) { targetTimeMinState.doubleValue = value }
    var targetPaceMinKm: Double
        get() = targetPaceMinKmState.doubleValue
        set(value) { targetPaceMinKmState.doubleValue = value }

    var userEnteredLocator: String
        get() = userEnteredLocatorState.value
        set(value) { userEnteredLocatorState.value = value }
    var enteredLat: String
        get() = enteredLatState.value
        set(value) { enteredLatState.value = value }
    var enteredLon: String
        get() = enteredLonState.value
        set(value) { enteredLonState.value = value }
    var latDirection: String
        get() = latDirectionState.value
        set(value) { latDirectionState.value = value }
    var lonDirection: String
        get() = lonDirectionState.value
        set(value) { lonDirectionState.value = value }
    var locatorLatLng: LatLng?
        get() = locatorLatLngState.value
        set(value) { locatorLatLngState.value = value }
    var bearingToTarget: Float
        get() = bearingToTargetState.floatValue
        set(value) { bearingToTargetState.floatValue = value }
    var distanceToTarget: Double
        get() = distanceToTargetState.doubleValue
        set(value) { distanceToTargetState.doubleValue = value }

    private val speedReadings = mutableListOf<Double>()
    private val movingAverageWindow = 3
    /**
     * Counts averaged readings since the last reset, and gates max-speed tracking against
     * WARMUP_COUNT.
     */
    var initialFixCount = 0
    // Number of averaged readings to skip before max speed is tracked
    private val WARMUP_COUNT = 5

    /**
     * Speed arrives in m/s and is multiplied by 3.6, so 5 m/s becomes 18 km/h. Readings of 10, 12
     * and 14 average to 12. The first two accurate fixes after a reset leave speed unchanged, and
     * the third sets it with initialFixCount = 1. Max speed is first compared on the eighth such
     * fix, when the count reaches 6.
     */
    fun updateLocation(location: Location, totalDist: Double, start: Long, isRec: Boolean) {
        gpsAccuracy = location.accuracy
        
        lastLocation = location
        isTracking = true
        isRecording = isRec
        totalDistance = totalDist
        startTime = start

        val target = locatorLatLng
        if (target != null) {
            val results = FloatArray(2)
            Location.distanceBetween(
                location.latitude, location.longitude,
                target.latitude, target.longitude,
                results
            )
            distanceToTarget = results[0].toDouble()
            bearingToTarget = results[1]
        }

        // A fix at 10 m accuracy or worse discards the buffer, shows 0 and restarts the warm-up.
        // An accurate fix without speed changes nothing.
        if (location.accuracy < 10f) {
            if (location.hasSpeed()) {
                val currentSpeedKmh = location.speed * 3.6
                speedReadings.add(currentSpeedKmh)
                
                // Dropping the oldest reading keeps the buffer at most three long.
                if (speedReadings.size > movingAverageWindow) {
                    speedReadings.removeAt(0)
                }

                if (speedReadings.size == movingAverageWindow) {
                    speed = speedReadings.average()
                    initialFixCount++

                    if (initialFixCount > WARMUP_COUNT) {
                        if (speed > maxSpeed) {
                            maxSpeed = speed
                        }
                    }
                }
            }
        } else {
            speedReadings.clear()
            speed = 0.0
            initialFixCount = 0
        }
    }

    /**
     * Starting a session resets max speed, warm-up, distance and start time, but not
     * speedReadings, so the first average can include readings from before the start. Stopping
     * keeps the totals. The callback gets (true, true) on start and (false, false) on stop.
     */
    fun toggleRecording(onServiceAction: (Boolean, Boolean) -> Unit) {
        isRecording = !isRecording
        if (isRecording) {
            maxSpeed = 0.0
            initialFixCount = 0
            totalDistance = 0.0
            startTime = System.currentTimeMillis()
            onServiceAction(true, true)
        } else {
            onServiceAction(false, false)
        }
    }

    /**
     * Stores the targets and dismisses the startup dialog in one step.
     */
    fun setTargets(dist: Double, time: Double, pace: Double) {
        targetDistanceKm = dist
        targetTimeMin = time
        targetPaceMinKm = pace
        showStartupDialog = false
    }

    /**
     * Clears the coordinate fields so that saveCurrentTarget picks the grid. The decoded result
     * goes to updateTarget as it is, and a null result removes the target while keeping the typed
     * text.
     */
    fun updateEnteredLocator(locator: String) {
        userEnteredLocator = locator
        enteredLat = ""
        enteredLon = ""
        val latLng = GridLocatorUtils.decodeMaidenhead(locator)
        updateTarget(latLng)
    }

    /**
     * For example "12.5", "30", "S", "W" gives (-12.5, -30). Any unparsable field removes the
     * target but keeps all the typed text, and any typed grid locator is cleared.
     */
    fun updateTargetCoords(latStr: String, lonStr: String, latDir: String, lonDir: String) {
        enteredLat = latStr
        enteredLon = lonStr
        latDirection = latDir
        lonDirection = lonDir
        userEnteredLocator = ""
        
        val lat = latStr.toDoubleOrNull()
        val lon = lonStr.toDoubleOrNull()
        
        if (lat != null && lon != null) {
            val actualLat = if (latDir == "S") -lat else lat
            val actualLon = if (lonDir == "W") -lon else lon
            // An out-of-range value such as 95 N calls clearTarget, which also blanks the lat/lon
            // text that was just stored.
            if (actualLat in -90.0..90.0 && actualLon in -180.0..180.0) {
                updateTarget(LatLng(actualLat, actualLon))
            } else {
                clearTarget()
            }
        } else {
            // Not yet two numbers, as while one field is typed: the target goes, the typed text stays.
            updateTarget(null)
        }
    }

    /**
     * Resets the target and every entry field, but leaves latDirection and lonDirection as they
     * were.
     */
    fun clearTarget() {
        locatorLatLng = null
        distanceToTarget = 0.0
        bearingToTarget = 0f
        userEnteredLocator = ""
        enteredLat = ""
        enteredLon = ""
    }

    /**
     * Without a fix yet, a new target is stored but distance and bearing keep their old values
     * until the next updateLocation. A null target zeroes both.
     */
    private fun updateTarget(latLng: LatLng?) {
        locatorLatLng = latLng
        val currentLoc = lastLocation
        if (currentLoc != null && latLng != null) {
            val results = FloatArray(2)
            Location.distanceBetween(
                currentLoc.latitude, currentLoc.longitude,
                latLng.latitude, latLng.longitude,
                results
            )
            distanceToTarget = results[0].toDouble()
            bearingToTarget = results[1]
        } else if (latLng == null) {
            distanceToTarget = 0.0
            bearingToTarget = 0f
        }
    }

    /**
     * Grid entries go through the locator path. Coordinate entries are re-parsed from their text,
     * then the fields are written again so they survive if clearTarget blanked them for an
     * out-of-range value.
     */
    fun loadSavedLocation(saved: SavedLocation) {
        if (saved.grid != null) {
            updateEnteredLocator(saved.grid)
        } else {
            updateTargetCoords(saved.lat.toString(), saved.lon.toString(), saved.latDir, saved.lonDir)
            enteredLat = saved.lat.toString()
            enteredLon = saved.lon.toString()
            latDirection = saved.latDir
            lonDirection = saved.lonDir
        }
    }

    /**
     * A blank id returns silently. Coordinates are stored as typed, with the sign left in the
     * number and the direction letter kept separately. An existing id is replaced in place;
     * otherwise the entry is appended, and the list is rewritten to disk afterwards.
     */
    fun saveCurrentTarget(id: String, context: Context) {
        if (id.isBlank()) return
        
        // A non-blank grid locator takes precedence over entered coordinates
        val newLoc = if (userEnteredLocator.isNotBlank()) {
            SavedLocation(
                id = id,
                grid = userEnteredLocator
            )
        } else {
            val lat = enteredLat.toDoubleOrNull()
            val lon = enteredLon.toDoubleOrNull()
            if (lat == null || lon == null) {
                Toast.makeText(context, "Please enter valid target coordinates or Grid first", Toast.LENGTH_LONG).show()
                return
            }
            SavedLocation(
                id = id,
                lat = lat,
                lon = lon,
                latDir = latDirection,
                lonDir = lonDirection
            )
        }

        // Update existing or append new
        val existingIndex = savedLocations.indexOfFirst { it.id == id }
        if (existingIndex >= 0) {
            savedLocations[existingIndex] = newLoc
        } else {
            // With 10 entries already present, a new id drops index 0, the oldest append, so the
            // size stays at 10.
            if (savedLocations.size >= 10) {
                savedLocations.removeAt(0) // limit to 10
            }
            savedLocations.add(newLoc)
        }
        saveToDisk(context)
    }

    /**
     * The sign of the fix becomes a direction letter: latitude -33.9 is saved as 33.9 with "S",
     * and exactly 0 counts as N or E. Storing and capping then work as in saveCurrentTarget.
     */
    fun saveCurrentLocation(id: String, context: Context) {
        if (id.isBlank()) return
        val loc = lastLocation
        if (loc == null) {
            Toast.makeText(context, "Waiting for GPS fix...", Toast.LENGTH_LONG).show()
            return
        }

        val latDir = if (loc.latitude >= 0) "N" else "S"
        val lonDir = if (loc.longitude >= 0) "E" else "W"
        val absLat = Math.abs(loc.latitude)
        val absLon = Math.abs(loc.longitude)

        val newLoc = SavedLocation(
            id = id,
            lat = absLat,
            lon = absLon,
            latDir = latDir,
            lonDir = lonDir
        )

        val existingIndex = savedLocations.indexOfFirst { it.id == id }
        if (existingIndex >= 0) {
            savedLocations[existingIndex] = newLoc
        } else {
            if (savedLocations.size >= 10) {
                savedLocations.removeAt(0)
            }
            savedLocations.add(newLoc)
        }
        saveToDisk(context)
    }

    /**
     * Removes the first entry equal to saved, does nothing to the list if none matches, and
     * rewrites the stored JSON either way.
     */
    fun deleteSavedLocation(saved: SavedLocation, context: Context) {
        savedLocations.remove(saved)
        saveToDisk(context)
    }
}
