/*
 * Compose UI tests for the main screen: each test resets TestHost, launches the screen with the
 * rule, then feeds location fixes through a service or types target fields and picks directions
 * from dropdowns, checking displayed text or view-model state.
 */
package com.example.gpsboatspeed

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.gpsboatspeed.TestHost.deliver
import com.example.gpsboatspeed.TestHost.fix
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

// The main screen's speed card, as MainActivity composes it.
@RunWith(AndroidJUnit4::class)
class BoatSpeedScreenTest {
    /**
     * An empty compose rule starts no activity itself, so each test launches the screen through
     * TestHost with it.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = TestHost.reset()

    /**
     * Direction buttons and their menu items share labels such as "N", so the two helpers tell
     * them apart by whether the node sits inside a popup.
     */
    private fun directionButton(text: String) = compose.onNode(hasText(text) and !hasAnyAncestor(isPopup()))

    private fun menuItem(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isPopup()))

    @Test
    fun fixesFromTheServiceShowSpeedAccuracyAndGridSquare() {
        TestHost.launch(compose)
        val service = TestHost.serviceWithFix(52.52, 13.405, 5f)
        deliver(service, fix(52.52, 13.405, 5f), fix(52.52, 13.405, 5f))
        compose.onNodeWithText("18.0").assertExists()
        compose.onNodeWithText("GPS: GOOD (5m)").assertExists()
        // 52.52, 13.405 gives lon 193.405 and lat 142.52, which become fields J and O, squares 6
        // and 2 and subsquares q (1.405 × 12 = 16.9) and m (0.52 × 24 = 12.5).
        compose.onNodeWithText("Grid: JO62qm").assertExists()
    }

    @Test
    fun directionMenusMakeASouthernWesternTarget() {
        val viewModel = TestHost.viewModel(TestHost.launch(compose))
        // Both values are typed positive yet the target latitude reads −33.9, because the latitude
        // button starts on "S".
        compose.onNodeWithText("Lat").performTextInput("33.9")
        compose.onNodeWithText("Lon").performTextInput("18.4")
        assertEquals(-33.9, viewModel.locatorLatLng!!.latitude, 1e-9)
        assertEquals(18.4, viewModel.locatorLatLng!!.longitude, 1e-9)

        directionButton("S").performClick()
        menuItem("N").performClick()
        assertEquals(33.9, viewModel.locatorLatLng!!.latitude, 1e-9)
        directionButton("N").performClick()
        menuItem("S").performClick()
        directionButton("E").performClick()
        menuItem("W").performClick()
        assertEquals(-33.9, viewModel.locatorLatLng!!.latitude, 1e-9)
        assertEquals(-18.4, viewModel.locatorLatLng!!.longitude, 1e-9)
        assertEquals("W", viewModel.lonDirection)
    }

    @Test
    fun typedLocatorSetsTheTarget() {
        val viewModel = TestHost.viewModel(TestHost.launch(compose))
        compose.onNodeWithText("Grid").performTextInput("jo62qm")
        assertEquals("jo62qm", viewModel.userEnteredLocator)
        // The centre of subsquare jo62qm is about 52.521, 13.375, within 0.01 of both expected
        // values.
        assertEquals(52.52, viewModel.locatorLatLng!!.latitude, 0.01)
        assertEquals(13.37, viewModel.locatorLatLng!!.longitude, 0.01)
        compose.onNodeWithText("jo62qm").performImeAction()
    }
}
