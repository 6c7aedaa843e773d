/*
 * Fixes broadcast by LocationService reach MainViewModel through the receiver, and the screen is
 * built from the view model's values on each composition. User actions leave as callbacks that
 * either change the view model or send intents to the service. The service is started once a
 * location permission is held, either at creation or after the launcher reports a grant. Recording
 * changes and targets go to the service as intent extras. Quitting sends a stop action and then
 * finishes the activity.
 */
package com.example.gpsboatspeed

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import com.example.gpsboatspeed.ui.BoatSpeedScreen
import java.io.File

class MainActivity : ComponentActivity() {
    /**
     * viewModels() scopes the view model to this activity, so its state outlives configuration
     * changes such as rotation, while the activity and its receiver are recreated.
     */
    private val viewModel: MainViewModel by viewModels()

    // Hands each fix that LocationService broadcasts to the view model.
    private val locationReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without a "location" extra is dropped. Missing distance, start time or
            // recording extras fall back to 0.0, 0L and false.
            val location = IntentCompat.getParcelableExtra(intent, "location", Location::class.java) ?: return
            viewModel.updateLocation(
                location,
                intent.getDoubleExtra("totalDistance", 0.0),
                intent.getLongExtra("startTime", 0L),
                intent.getBooleanExtra("isRecording", false)
            )
        }
    }

    /**
     * The launcher is registered in a field initializer, so it exists before the activity starts,
     * as registerForActivityResult requires. Either location grant starts tracking, and a denied
     * notification permission does not matter. If both location permissions are denied, nothing
     * changes and the permission card stays.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result[Manifest.permission.ACCESS_FINE_LOCATION] == true || result[Manifest.permission.ACCESS_COARSE_LOCATION] == true) {
            onLocationPermissionGranted()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.initPersistence(this)
        // The receiver is registered before the service may be started below, so early updates
        // from that start have a receiver. RECEIVER_NOT_EXPORTED keeps other apps from delivering
        // to it.
        ContextCompat.registerReceiver(this, locationReceiver, IntentFilter("LocationUpdate"), ContextCompat.RECEIVER_NOT_EXPORTED)
        // If either permission is already held, tracking starts without asking. Otherwise it waits
        // for the user to press the permission button.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        ) {
            onLocationPermissionGranted()
        }

        setContent {
            // The scheme is chosen on each composition, so flipping isDarkTheme from the map menu
            // repaints the whole screen.
            MaterialTheme(colorScheme = if (viewModel.isDarkTheme) darkColorScheme() else lightColorScheme()) {
                Surface {
                    // The dialog is composed on top of the screen while showStartupDialog is true.
                    // Every button and a dismiss all end in setTargets.
                    if (viewModel.showStartupDialog) {
                        StartupDialog(onSetTargets = viewModel::setTargets)
                    }
                    BoatSpeedScreen(
                        speed = viewModel.speed,
                        isTracking = viewModel.isTracking,
                        locationPermissionGranted = viewModel.locationPermissionGranted,
                        lastLocation = viewModel.lastLocation,
                        gpsAccuracy = viewModel.gpsAccuracy,
                        isRecording = viewModel.isRecording,
                        trackPoints = LocationService.trackPoints,
                        showTrack = viewModel.showTrack,
                        mapType = viewModel.mapType,
                        isDarkTheme = viewModel.isDarkTheme,
                        totalDistance = viewModel.totalDistance,
                        startTime = viewModel.startTime,
                        targetDistanceKm = viewModel.targetDistanceKm,
                        targetTimeMin = viewModel.targetTimeMin,
                        targetPaceMinKm = viewModel.targetPaceMinKm,
                        userEnteredLocator = viewModel.userEnteredLocator,
                        enteredLat = viewModel.enteredLat,
                        enteredLon = viewModel.enteredLon,
                        latDirection = viewModel.latDirection,
                        lonDirection = viewModel.lonDirection,
                        locatorLatLng = viewModel.locatorLatLng,
                        distanceToTarget = viewModel.distanceToTarget,
                        bearingToTarget = viewModel.bearingToTarget,
                        onToggleRecording = { viewModel.toggleRecording(::sendRecordingToService) },
                        onToggleTrack = { viewModel.showTrack = !viewModel.showTrack },
                        onSetMapType = { viewModel.mapType = it },
                        onToggleTheme = { viewModel.isDarkTheme = !viewModel.isDarkTheme },
                        onRequestPermission = ::requestLocationPermission,
                        onTerminate = ::terminate,
                        onTakeScreenshot = ::takeScreenshot,
                        onLocatorEntered = viewModel::updateEnteredLocator,
                        onTargetCoordsChanged = viewModel::updateTargetCoords,
                        savedLocations = viewModel.savedLocations,
                        onLoadSavedLocation = viewModel::loadSavedLocation,
                        onSaveCurrentTarget = { viewModel.saveCurrentTarget(it, this) },
                        onDeleteSavedLocation = { viewModel.deleteSavedLocation(it, this) },
                        onSaveCurrentLocation = { viewModel.saveCurrentLocation(it, this) },
                        onClearTarget = viewModel::clearTarget
                    )
                }
            }
        }
    }

    override fun onDestroy() {
        // This mirrors the registration in onCreate. A receiver left registered would keep the
        // destroyed activity alive.
        unregisterReceiver(locationReceiver)
        super.onDestroy()
    }

    private fun requestLocationPermission() {
        val permissions = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is asked for only
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS)
        }
        permissionLauncher.launch(permissions.toTypedArray())
    }

    private fun onLocationPermissionGranted() {
        viewModel.locationPermissionGranted = true
        // This can run twice, from onCreate and from the launcher. A second startService delivers
        // another intent to the running service rather than creating a second one.
        startService(Intent(this, LocationService::class.java))
    }

    // Recording state and, when a recording starts, the targets go to the service as the extras it reads.
    private fun sendRecordingToService(isRecording: Boolean, clearTrack: Boolean) {
        // The targets are sent on every call, whether starting or stopping. The target coordinates
        // are added only when a target is set, so without one those extras are absent.
        val intent = Intent(this, LocationService::class.java)
            .putExtra("isRecording", isRecording)
            .putExtra("clearTrack", clearTrack)
            .putExtra("targetDist", viewModel.targetDistanceKm)
            .putExtra("targetTime", viewModel.targetTimeMin)
            .putExtra("targetPace", viewModel.targetPaceMinKm)
        viewModel.locatorLatLng?.let {
            intent.putExtra("targetLat", it.latitude).putExtra("targetLon", it.longitude)
        }
        startService(intent)
    }

    private fun terminate() {
        // The stop action is sent while the activity still exists, and finish() follows.
        startService(Intent(this, LocationService::class.java).setAction("STOP_SERVICE"))
        finish()
    }

    // Saves the screen as a PNG in the app's pictures folder.
    private fun takeScreenshot() {
        val view = window.decorView.rootView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The millisecond timestamp gives each capture a new name, e.g. screenshot_123.png. The
        // app-specific pictures folder needs no storage permission.
        val file = File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), "screenshot_${System.currentTimeMillis()}.png")
        // use closes the stream even if compress throws. The quality value has no effect for PNG,
        // which is lossless.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        Toast.makeText(this, "Screenshot saved to ${file.absolutePath}", Toast.LENGTH_LONG).show()
    }
}

// Asks for the targets of the session; each field may stay empty, and Skip goes on without targets.
@Composable
private fun StartupDialog(onSetTargets: (Double, Double, Double) -> Unit) {
    // The typed text survives recomposition but not recreation of the activity.
    var distance by remember { mutableStateOf("") }
    var time by remember { mutableStateOf("") }
    var pace by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { onSetTargets(0.0, 0.0, 0.0) },
        confirmButton = {
            Button(onClick = {
                onSetTargets(distance.toDoubleOrNull() ?: 0.0, time.toDoubleOrNull() ?: 0.0, pace.toDoubleOrNull() ?: 0.0)
            }) { Text("Start") }
        },
        dismissButton = {
            TextButton(onClick = { onSetTargets(0.0, 0.0, 0.0) }) { Text("Skip") }
        },
        title = { Text("Targets") },
        text = {
            Column {
                // The decimal keyboard is only an input hint. Any text can still be pasted, and it
                // is parsed on Start.
                val numbers = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                OutlinedTextField(value = distance, onValueChange = { distance = it }, label = { Text("Distance (km)") }, keyboardOptions = numbers, singleLine = true)
                OutlinedTextField(value = time, onValueChange = { time = it }, label = { Text("Time (min)") }, keyboardOptions = numbers, singleLine = true)
                OutlinedTextField(value = pace, onValueChange = { pace = it }, label = { Text("Pace (min/km)") }, keyboardOptions = numbers, singleLine = true)
            }
        }
    )
}
