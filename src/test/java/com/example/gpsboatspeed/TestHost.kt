package com.example.gpsboatspeed

import android.Manifest
import android.app.Application
import android.content.Intent
import android.location.Location
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.dynamic.ObjectWrapper
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate
import java.lang.reflect.Proxy
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

// Plays the parts that Play services and the system play on a phone: fixes, speech and service starts.
object TestHost {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    // Play services gives the map's camera updates their factory when its map starts; the map here
    // never starts, so the updates it would make are plain wrappers that nothing reads.
    private fun initMapCamera() {
        val factory = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ICameraUpdateFactoryDelegate::class.java)) { _, method, args ->
            if (method.name == "asBinder") null else ObjectWrapper.wrap(args?.toList() ?: emptyList<Any>())
        }
        CameraUpdateFactory.zza(factory as ICameraUpdateFactoryDelegate)
    }

    // Before each test: the map camera's factory, and the service's shared state as a new process has it.
    fun reset() {
        initMapCamera()
        LocationService.trackPoints.clear()
        LocationService.isRecording = false
        LocationService.totalDistance = 0.0
        LocationService.startTime = 0L
    }

    fun fix(lat: Double, lon: Double, speed: Float = 0f, accuracy: Float = 5f) = Location("gps").apply {
        latitude = lat
        longitude = lon
        this.speed = speed
        this.accuracy = accuracy
        time = System.currentTimeMillis()
    }

    // Builds the service and runs the intent through it, as the system does for startService.
    fun startService(intent: Intent = Intent(app, LocationService::class.java)): LocationService =
        Robolectric.buildService(LocationService::class.java, intent).create().startCommand(0, 1).get()

    fun command(service: LocationService, intent: Intent) {
        service.onStartCommand(intent, 0, 2)
    }

    // Speech becomes ready, as the engine's OnInitListener would be told.
    fun speechReady() {
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    fun spoken(): String? = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText

    // Hands fixes to the service's registered LocationCallback, as the fused provider would.
    fun deliver(service: LocationService, vararg fixes: Location) {
        val field = LocationService::class.java.getDeclaredField("locationCallback").apply { isAccessible = true }
        val callback = field.get(service) as LocationCallback
        fixes.forEach { callback.onLocationResult(LocationResult.create(listOf(it))) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    // Starts the app with or without the location permission; Skip closes the startup targets dialog.
    fun launch(compose: ComposeTestRule, granted: Boolean = true, skipTargets: Boolean = true): ActivityScenario<MainActivity> {
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        if (skipTargets) compose.onNodeWithText("Skip").performClick()
        return scenario
    }

    // The newest intent that the app gave to startService.
    fun lastStartedService(): Intent {
        var last: Intent? = null
        while (true) last = shadowOf(app).nextStartedService ?: return last!!
    }

    // Starts the service with the app's last intent, as the system would, and hands it a first fix.
    fun serviceWithFix(lat: Double = 52.0, lon: Double = 13.0, speed: Float = 0f): LocationService {
        val service = startService(lastStartedService())
        deliver(service, fix(lat, lon, speed))
        return service
    }

    fun viewModel(scenario: ActivityScenario<MainActivity>): MainViewModel {
        lateinit var viewModel: MainViewModel
        scenario.onActivity { viewModel = ViewModelProvider(it)[MainViewModel::class.java] }
        return viewModel
    }
}
