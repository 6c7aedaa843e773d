/*
 * Tests the Maidenhead grid locator code and how the view model uses it. It encodes known points
 * and decodes locators of two, four, six and eight characters to their cell centres. It also
 * checks that the view model turns an entered locator into a target with distance and bearing, and
 * clears that target when the locator is invalid.
 */
package com.example.gpsboatspeed

import android.location.Location
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.gpsboatspeed.utils.GridLocatorUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class GridLocatorUtilsTest {

    @Test
    fun knownPointsEncodeToTheirLocators() {
        // The three points lie in the northeast, southeast and northwest quarters, so both signs
        // are covered. For example, lon 13.405 + 180 = 193.405 gives field 9 (J), square 6, and
        // sub-square 1.405 × 12 = 16.86, which is q. Lat 52.52 + 90 = 142.52 gives field 14 (O),
        // square 2, and 0.52 × 24 = 12.48, which is m.
        assertEquals("JO62qm", GridLocatorUtils.getMaidenheadLocator(52.5200, 13.4050))
        assertEquals("JF96fb", GridLocatorUtils.getMaidenheadLocator(-33.9249, 18.4241))
        assertEquals("FN20xr", GridLocatorUtils.getMaidenheadLocator(40.7128, -74.0060))
    }

    @Test
    fun eachLengthDecodesToItsCentreAndBack() {
        // Each centre is the south-west corner plus half a cell. JO62 covers lon 12–14 and lat
        // 52–53. For q and m, a sub-square is 2/24° of longitude by 1/24° of latitude. For the
        // eighth-level digits 4 and 5, a cell is a tenth of that.
        mapOf(
            "JO" to (55.0 to 10.0),
            "JO62" to (52.5 to 13.0),
            "JO62qm" to (52.0 + 12.5 / 24 to 12.0 + 16.5 * 2 / 24),
            "JO62qm45" to (52.0 + 12.0 / 24 + 5.5 / 240 to 12.0 + 16.0 * 2 / 24 + 4.5 * 2 / 240),
        ).forEach { (locator, centre) ->
            val decoded = GridLocatorUtils.decodeMaidenhead(locator)!!
            assertEquals(locator, centre.first, decoded.latitude, 1e-9)
            assertEquals(locator, centre.second, decoded.longitude, 1e-9)
            val encoded = GridLocatorUtils.getMaidenheadLocator(decoded.latitude, decoded.longitude)
            // The expected text is cut to six characters. So the eight-character case passes only
            // if the encoder returns six characters.
            assertEquals(locator.take(6), encoded.take(locator.length))
        }
    }

    @Test
    fun lowerCaseDecodesLikeUpperCase() {
        assertEquals(GridLocatorUtils.decodeMaidenhead("JO62QM"), GridLocatorUtils.decodeMaidenhead("jo62qm"))
    }

    @Test
    fun anythingElseIsNoLocator() {
        // These inputs cover a wrong length (0, 1, 3, 5 or 10 characters) and a field letter past
        // R. They also cover a letter where a digit belongs, a sub-square letter past X, and a
        // space.
        listOf("", "J", "JO6", "SO62", "JS62", "JOA2", "JO62qy", "JO62q", "JO62qmA5", "JO62qm45ab", "JO 2").forEach {
            assertNull(it, GridLocatorUtils.decodeMaidenhead(it))
        }
    }

    @Test
    fun enteredLocatorSetsTheTargetWithDistanceAndBearing() {
        val viewModel = MainViewModel()
        val here = TestHost.fix(52.52, 13.405)
        // Gives the view model a current position, so that a target has something to be measured
        // from.
        viewModel.updateLocation(here, 0.0, 0L, false)
        viewModel.updateEnteredLocator("JO62")

        assertEquals(52.5, viewModel.locatorLatLng!!.latitude, 1e-9)
        assertEquals(13.0, viewModel.locatorLatLng!!.longitude, 1e-9)
        val expected = FloatArray(2)
        // The first element holds the distance in metres and the second the initial bearing, both
        // computed from here to JO62's centre.
        Location.distanceBetween(52.52, 13.405, 52.5, 13.0, expected)
        assertEquals(expected[0].toDouble(), viewModel.distanceToTarget, 0.01)
        assertEquals(expected[1], viewModel.bearingToTarget, 0.01f)

        // A three-character locator is invalid, so the target, distance and bearing are all reset.
        viewModel.updateEnteredLocator("JO6")
        assertNull(viewModel.locatorLatLng)
        assertEquals(0.0, viewModel.distanceToTarget, 0.0)
        assertEquals(0f, viewModel.bearingToTarget, 0f)
    }
}
