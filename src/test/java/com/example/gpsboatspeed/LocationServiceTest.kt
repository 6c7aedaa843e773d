/*
 * Drives LocationService directly, with no activity involved. Each test starts the service through
 * TestHost, sends it intents through onStartCommand, hands fixes to its location callback and
 * moves Robolectric's clock. It then checks the service's companion state and the last text given
 * to speech. Each test resets that shared companion state first, because it outlives the service
 * instance.
 */
package com.example.gpsboatspeed

import android.content.Intent
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.gpsboatspeed.TestHost.app
import com.example.gpsboatspeed.TestHost.deliver
import com.example.gpsboatspeed.TestHost.fix
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

// Instrumented so that the service's System.currentTimeMillis() follows Robolectric's clock.
@RunWith(AndroidJUnit4::class)
@Config(instrumentedPackages = ["com.example.gpsboatspeed"])
class LocationServiceTest {
    @Before
    fun setUp() = TestHost.reset()

    /**
     * Builds a command that starts recording on a cleared track, with optional double extras such
     * as targets.
     */
    private fun recording(vararg extras: Pair<String, Double>) = Intent(app, LocationService::class.java)
        .putExtra("isRecording", true)
        .putExtra("clearTrack", true)
        .apply { extras.forEach { (name, value) -> putExtra(name, value) } }

    @Test
    fun onlyAccurateMovesOfMoreThanTwoMetresAreRecorded() {
        val service = TestHost.startService()
        // Recording has not started yet, so this fix only goes out as a broadcast and adds no
        // track point.
        deliver(service, fix(52.0, 13.0))
        assertEquals(0, LocationService.trackPoints.size)
        // The fix goes to this app alone.
        assertEquals(app.packageName, shadowOf(app).broadcastIntents.last().`package`)

        TestHost.command(service, recording())
        // The first fix after recording starts becomes the first point. The next fix moves about
        // 111 m but has poor accuracy, and the one after moves only about 1.1 m from the first
        // point. Neither is added.
        deliver(service, fix(52.0, 13.0))
        deliver(service, fix(52.001, 13.0, accuracy = 20f))
        deliver(service, fix(52.00001, 13.0))
        assertEquals(1, LocationService.trackPoints.size)
        assertEquals(0.0, LocationService.totalDistance, 0.0)

        // 0.0001° of latitude is about 11.1 m. That is over two metres from the first point, so
        // this fix adds a second point and the distance.
        deliver(service, fix(52.0001, 13.0))
        assertEquals(2, LocationService.trackPoints.size)
        assertEquals(11.1, LocationService.totalDistance, 0.1)
    }

    @Test
    fun paceIsCheckedEachMinuteAgainstTheTarget() {
        val service = TestHost.startService()
        TestHost.speechReady()
        TestHost.command(service, recording("targetDist" to 5.0, "targetTime" to 30.0))
        // Target pace is 30 min / 5 km = 6 min/km.
        assertEquals(6.0, LocationService.targetPace, 1e-9)
        assertEquals("Recording started", TestHost.spoken())

        deliver(service, fix(52.0, 13.0))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        // 0.0018° is about 200 m in 61 s, or about 5.1 min/km, which is faster than 6.
        deliver(service, fix(52.0018, 13.0))
        assertEquals("Within target pace.", TestHost.spoken())

        ShadowSystemClock.advanceBy(Duration.ofSeconds(30))
        deliver(service, fix(52.0036, 13.0))
        // Only 30 s have passed since the last check, so the last spoken text is still the same
        // message.
        assertEquals("Within target pace.", TestHost.spoken())

        ShadowSystemClock.advanceBy(Duration.ofSeconds(60))
        // No movement after 151 s in total gives about 400 m, or about 6.3 min/km, which is slower
        // than the target.
        deliver(service, fix(52.0036, 13.0))
        assertEquals("Behind your target pace.", TestHost.spoken())
    }

    @Test
    fun aPausedSpanIsLeftOutOfTheElapsedTime() {
        val service = TestHost.startService()
        TestHost.command(service, recording())
        val start = LocationService.startTime
        ShadowSystemClock.advanceBy(Duration.ofMinutes(5))
        TestHost.command(service, Intent(app, LocationService::class.java).putExtra("isRecording", false))
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10))
        TestHost.command(service, Intent(app, LocationService::class.java).putExtra("isRecording", true))
        // After 5 minutes running and 10 minutes paused, resuming moves startTime forward by the
        // paused 10 minutes.
        assertEquals(start + Duration.ofMinutes(10).toMillis(), LocationService.startTime)
    }
}
