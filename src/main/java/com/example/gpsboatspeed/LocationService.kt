/*
 * Runs as a foreground location service: it takes a high-accuracy fix about once a second, keeps a
 * filtered track and running distance while recording, and speaks alerts for each new whole
 * kilometer and, at most once a minute, for pace against a target. Shared state lives in the
 * companion object, so other code can read the track, distance, start time and targets directly,
 * and each fix is also broadcast as a "LocationUpdate" intent within the package. Start commands
 * drive it: a "STOP_SERVICE" action ends it, an "isRecording" extra pauses or resumes, and
 * "clearTrack" begins a new recording. Location updates are requested once and removed in
 * onDestroy.
 */
package com.example.gpsboatspeed

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.compose.runtime.mutableStateListOf
import androidx.core.app.NotificationCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.maps.model.LatLng
import java.util.Locale

class LocationService : Service(), TextToSpeech.OnInitListener {
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private var locationCallback: LocationCallback? = null
    private var tts: TextToSpeech? = null
    private var isTtsReady = false
    private var lastAlertTime: Long = 0
    private var lastAnnouncedKm = 0

    /**
     * Being in the companion object, these values are shared process-wide rather than held per
     * service instance.
     */
    companion object {
        val trackPoints = mutableStateListOf<Location>()
        var isTracking = false
        var isRecording = false 
        var lastLocation: Location? = null
        var gpsAccuracy = 0f
        /**
         * On resume this is moved forward by the paused span, so now minus startTime counts only
         * recorded time.
         */
        var startTime: Long = 0L 
        private var pauseTime: Long = 0L
        var totalDistance = 0.0
        
        var targetDistKm = 0.0
        var targetTimeMin = 0.0
        /**
         * Minutes per kilometer, matching the elapsedMin / distKm pace computed in
         * checkPaceAndNotify.
         */
        var targetPace = 0.0
        var targetLatLng: LatLng? = null
    }

    override fun onCreate() {
        super.onCreate()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        tts = TextToSpeech(this, this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The "location" channel must exist before startForeground posts a notification on it on
        // API 26 and later.
        createNotificationChannel()
        
        if (intent?.action == "STOP_SERVICE") {
            speak("Activity stopped")
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }

        // The previous value is kept to detect a transition; an intent without the extra leaves
        // recording unchanged.
        val wasRecording = isRecording
        isRecording = intent?.getBooleanExtra("isRecording", isRecording) ?: isRecording
        if (wasRecording && !isRecording) pauseTime = System.currentTimeMillis()
        
        if (intent?.getBooleanExtra("clearTrack", false) == true) {
            trackPoints.clear()
            totalDistance = 0.0
            lastAnnouncedKm = 0
            startTime = System.currentTimeMillis()
            lastAlertTime = startTime
            
            targetDistKm = intent.getDoubleExtra("targetDist", 0.0)
            targetTimeMin = intent.getDoubleExtra("targetTime", 0.0)
            targetPace = intent.getDoubleExtra("targetPace", 0.0)
            // NaN defaults tell an absent extra apart from a real zero coordinate; both must be
            // present to set a target.
            val tLat = intent.getDoubleExtra("targetLat", Double.NaN)
            val tLon = intent.getDoubleExtra("targetLon", Double.NaN)
            targetLatLng = if (!tLat.isNaN() && !tLon.isNaN()) LatLng(tLat, tLon) else null
            
            // A pace is derived when none is given, e.g. 30 minutes over 5 km gives 6.0 min/km.
            if (targetPace <= 0 && targetDistKm > 0 && targetTimeMin > 0) {
                targetPace = targetTimeMin / targetDistKm
            }
            
            speak("Recording started")
        } else if (isRecording && !wasRecording) {
            // The paused span is left out of the elapsed time, as the distance kept has none of it.
            startTime += System.currentTimeMillis() - pauseTime
            // Resetting this puts the first pace alert a full minute after resuming.
            lastAlertTime = System.currentTimeMillis()
            speak("Recording resumed")
        }

        // Every start command re-posts the notification through startForeground, keeping the
        // service in the foreground.
        updateNotification(if (isRecording) "Recording activity..." else "GPS Tracking active...")

        // The null check keeps repeated start commands from registering a second callback.
        if (locationCallback == null) setupLocationUpdates()

        return START_STICKY
    }

    private fun updateNotification(text: String) {
        val notification = NotificationCompat.Builder(this, "location")
            .setContentTitle("GPS Tracker")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_record)
            .setOngoing(true)
            .setSilent(true)
            .build()
        
        // API 29 and later need the location foreground service type declared here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(1, notification)
        }
    }

    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            tts?.language = Locale.US
            isTtsReady = true
        }
    }

    /**
     * Text sent before onInit reports success is dropped rather than queued.
     */
    private fun speak(text: String) {
        if (isTtsReady) {
            tts?.speak(text, TextToSpeech.QUEUE_ADD, null, "ActivityAlert")
        }
    }

    private fun checkPaceAndNotify() {
        val currentTime = System.currentTimeMillis()
        // Alerts need recording, a positive target and at least 60 s since the last alert.
        if (isRecording && targetPace > 0 && (currentTime - lastAlertTime) >= 60000) { 
            val elapsedMin = (currentTime - startTime) / 60000.0
            val distKm = totalDistance / 1000.0
            
            // Under 10 m recorded, pace is not computed and the runner is reported behind;
            // otherwise 12 min over 2 km gives 6.0, which with a 5.5 target exceeds 5.6 and is
            // "behind".
            val message = if (distKm > 0.01) {
                val currentPace = elapsedMin / distKm
                if (currentPace > targetPace + 0.1) "Behind your target pace." else "Within target pace."
            } else "Behind your target pace."

            speak(message)
            // The alert replaces the notification text until the next start command rewrites it.
            updateNotification(message)
            lastAlertTime = currentTime
        }
    }

    private fun checkDistanceAndNotify() {
        if (!isRecording) return
        // Truncates to whole kilometers, e.g. 2999 m gives 2; since lastAnnouncedKm only rises,
        // each kilometer is spoken at most once.
        val currentKm = (totalDistance / 1000.0).toInt()
        if (currentKm > lastAnnouncedKm) {
            speak(if (currentKm == 1) "1 kilometer completed" else "$currentKm kilometers completed")
            lastAnnouncedKm = currentKm
        }
    }

    private fun setupLocationUpdates() {
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // Only the newest fix in a batch is used.
                locationResult.lastLocation?.let { loc ->
                    lastLocation = loc
                    isTracking = true
                    gpsAccuracy = loc.accuracy

                    if (isRecording) {
                        // Only accurate fixes are recorded; moves of 2 m or less are treated as GPS jitter
                        if (loc.accuracy < 20f) {
                            // The first accepted fix starts the track without adding distance.
                            if (trackPoints.isNotEmpty()) {
                                val dist = trackPoints.last().distanceTo(loc)
                                if (dist > 2f) {
                                    totalDistance += dist
                                    trackPoints.add(loc)
                                    checkDistanceAndNotify()
                                }
                            } else {
                                trackPoints.add(loc)
                            }
                        }
                        // Runs for rejected fixes too, so pace alerts stay on their one-minute
                        // timing.
                        checkPaceAndNotify()
                    }

                    // setPackage keeps the broadcast inside this app.
                    val intent = Intent("LocationUpdate").setPackage(packageName).apply {
                        putExtra("location", loc)
                        putExtra("isRecording", isRecording)
                        putExtra("totalDistance", totalDistance)
                        putExtra("startTime", startTime)
                    }
                    sendBroadcast(intent)
                }
            }
        }

        // Asks for high-accuracy fixes every second, without waiting for an accurate first fix.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 1000L)
            .setMinUpdateIntervalMillis(1000L)
            .setWaitForAccurateLocation(false)
            .build()

        try {
            fusedLocationClient.requestLocationUpdates(
                request, locationCallback!!, Looper.getMainLooper()
            )
        } catch (e: SecurityException) { }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering the callback stops updates that would otherwise keep arriving after the
        // service ends.
        locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
        tts?.stop()
        tts?.shutdown()
    }

    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * Low importance, together with setSilent, keeps the ongoing notification from making sound.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel("location", "Activity Tracking", NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
    }
}
