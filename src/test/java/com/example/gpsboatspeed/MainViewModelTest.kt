/*
 * Tests MainViewModel without an activity. Fixes are fed straight to updateLocation, and targets
 * go through the coordinate, locator and saved-location methods. It checks speed averaging and its
 * warm-up, how a poor fix resets them, coordinate signs and ranges, and the capped saved-location
 * list. Each test gets a new view model. The toasts are read from Robolectric's shadow.
 */
package com.example.gpsboatspeed

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.gpsboatspeed.TestHost.app
import com.example.gpsboatspeed.TestHost.fix
import com.example.gpsboatspeed.data.SavedLocation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
class MainViewModelTest {
    /**
     * JUnit builds a new instance for each test, so every test starts from an empty view model.
     */
    private val viewModel = MainViewModel()

    /**
     * Converts km/h to the m/s that Location speed holds. The default accuracy of 5 counts as a
     * good fix.
     */
    private fun kmh(speed: Double, accuracy: Float = 5f) =
        viewModel.updateLocation(fix(52.0, 13.0, (speed / 3.6).toFloat(), accuracy), 0.0, 0L, false)

    @Test
    fun speedIsTheAverageOfThreeGoodFixesAndMaxWaitsForTheWarmUp() {
        kmh(10.0)
        kmh(12.0)
        assertEquals(0.0, viewModel.speed, 0.0)
        kmh(14.0)
        // (10 + 12 + 14) / 3 = 12, reached only once three good fixes are in.
        assertEquals(12.0, viewModel.speed, 1e-4)

        // Five averaged readings warm up; the sixth is the first that counts for the max.
        repeat(4) { kmh(14.0) }
        assertEquals(0.0, viewModel.maxSpeed, 0.0)
        kmh(20.0)
        // The window (14, 14, 20) averages to 16.
        assertEquals(16.0, viewModel.maxSpeed, 1e-4)
    }

    @Test
    fun aPoorFixResetsTheSpeedWindowAndTheWarmUp() {
        repeat(8) { kmh(18.0) }
        // An accuracy of 10 counts as poor. It empties the speed window and warm-up count, but its
        // accuracy is still reported.
        kmh(30.0, accuracy = 10f)
        assertEquals(0.0, viewModel.speed, 0.0)
        assertEquals(0, viewModel.initialFixCount)
        assertEquals(10f, viewModel.gpsAccuracy)
        kmh(18.0)
        kmh(18.0)
        assertEquals(0.0, viewModel.speed, 0.0)
        kmh(18.0)
        // Three good fixes are needed again before a speed appears.
        assertEquals(18.0, viewModel.speed, 1e-4)
    }

    @Test
    fun coordinatesTakeTheirDirectionsAndOutOfRangeClearsTheTarget() {
        // S and W make the typed values negative.
        viewModel.updateTargetCoords("33.9", "18.4", "S", "W")
        assertEquals(-33.9, viewModel.locatorLatLng!!.latitude, 1e-9)
        assertEquals(-18.4, viewModel.locatorLatLng!!.longitude, 1e-9)

        viewModel.updateTargetCoords("33.9", "18.4", "N", "E")
        assertEquals(33.9, viewModel.locatorLatLng!!.latitude, 1e-9)
        assertEquals(18.4, viewModel.locatorLatLng!!.longitude, 1e-9)

        // Out of range clears the typed fields too; half-typed coordinates keep them.
        listOf(arrayOf("90.5", "18.4", ""), arrayOf("33.9", "180.5", ""), arrayOf("33.9", "", "33.9")).forEach { (lat, lon, kept) ->
            viewModel.updateTargetCoords("33.9", "18.4", "S", "W")
            // A latitude past 90 or a longitude past 180 clears the target and the typed latitude.
            // A missing longitude only leaves no target.
            viewModel.updateTargetCoords(lat, lon, "N", "E")
            assertNull(viewModel.locatorLatLng)
            assertEquals(0.0, viewModel.distanceToTarget, 0.0)
            assertEquals(kept, viewModel.enteredLat)
        }

        // A saved location fills the typed fields and directions, and sets the signed target.
        viewModel.loadSavedLocation(SavedLocation("cape", 33.9, 18.4, "S", "E"))
        assertEquals(-33.9, viewModel.locatorLatLng!!.latitude, 1e-9)
        assertEquals("33.9", viewModel.enteredLat)
        assertEquals("S", viewModel.latDirection)
    }

    @Test
    fun tenLocationsAtMostAndTheSameNameReplaces() {
        (1..11).forEach {
            // For 10 and 11 the take(4) gives JO61 again, so every entry is a valid four-character
            // locator.
            viewModel.updateEnteredLocator("JO6$it".take(4))
            viewModel.saveCurrentTarget("t$it", app)
        }
        // The eleventh save pushes out the oldest, t1.
        assertEquals(10, viewModel.savedLocations.size)
        assertEquals("t2", viewModel.savedLocations.first().id)

        viewModel.updateTargetCoords("1.5", "2.5", "N", "W")
        // Saving under an existing name replaces that entry in place at t5's position, index 3,
        // and the size stays 10.
        viewModel.saveCurrentTarget("t5", app)
        assertEquals(SavedLocation("t5", 1.5, 2.5, "N", "W"), viewModel.savedLocations[3])
        assertEquals(10, viewModel.savedLocations.size)

        viewModel.clearTarget()
        // With no target and, in the next step, no fix yet, both saves only show a toast.
        viewModel.saveCurrentTarget("none", app)
        assertEquals("Please enter valid target coordinates or Grid first", ShadowToast.getTextOfLatestToast())
        viewModel.saveCurrentLocation("here", app)
        assertEquals("Waiting for GPS fix...", ShadowToast.getTextOfLatestToast())
        assertTrue(viewModel.savedLocations.none { it.id == "none" || it.id == "here" })

        viewModel.updateLocation(fix(-33.9, -18.4), 0.0, 0L, false)
        viewModel.saveCurrentLocation("here", app)
        // The southern and western fix is stored unsigned with S and W. It is added at the end,
        // and t2 is dropped to keep ten.
        assertEquals(SavedLocation("here", 33.9, 18.4, "S", "W"), viewModel.savedLocations.last())
        assertEquals("t3", viewModel.savedLocations.first().id)
    }
}
