/*
 * Runs MainActivity's Compose screen under Robolectric. Each test launches through TestHost, finds
 * nodes by text, and reads the intent the activity last passed to startService. That intent is
 * then run through a service built by hand, because Robolectric only records service starts. Tests
 * usually feed the service a fix before pressing Record. They then check the view model, intent
 * extras, shared preferences, toasts, the files written and the spoken text. TestHost.reset must
 * run first so that service state from an earlier test does not leak in.
 */
package com.example.gpsboatspeed

import android.Manifest
import android.content.pm.PackageManager
import android.os.Environment
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.gpsboatspeed.TestHost.app
import com.example.gpsboatspeed.TestHost.deliver
import com.example.gpsboatspeed.TestHost.fix
import com.example.gpsboatspeed.data.SavedLocation
import com.google.maps.android.compose.MapType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    /**
     * An empty rule is used because ActivityScenario starts the activity, not the rule.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = TestHost.reset()

    /**
     * By default, location permission is granted and the startup targets dialog is skipped.
     */
    private fun launch(granted: Boolean = true, skipTargets: Boolean = true) = TestHost.launch(compose, granted, skipTargets)

    // The map's overlay buttons, which show icons only: settings, follow, clear, load, save, screenshot.
    private fun overlayButton(index: Int): SemanticsNodeInteraction =
        compose.onAllNodes(hasClickAction() and !hasText("", substring = true))[index]

    /**
     * Restricting the match to a dialog keeps its button apart from screen text with the same
     * label, such as Quit.
     */
    private fun dialogButton(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))

    private fun lastStartedService() = TestHost.lastStartedService()

    private fun serviceWithFix() = TestHost.serviceWithFix()

    @Test
    fun startAsksForPermissionThenShowsTheMainScreen() {
        val scenario = launch(granted = false)
        compose.onNodeWithText("Location permission is required to measure speed.").assertExists()
        compose.onNodeWithText("Grant Permission").performClick()
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertTrue(request.requestedPermissions.contains(Manifest.permission.ACCESS_FINE_LOCATION))
            assertTrue(request.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
            // Returns a grant for every requested permission, as the system would after the user
            // accepts.
            activity.onRequestPermissionsResult(
                request.requestCode, request.requestedPermissions,
                IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
            )
        }
        compose.onNodeWithText("Grant Permission").assertDoesNotExist()
        compose.onNodeWithText("Record").assertExists()
        // Once permission is granted, the activity starts LocationService.
        assertEquals(LocationService::class.java.name, lastStartedService().component!!.className)
    }

    @Test
    fun startupTargetsReachTheCardAndTheService() {
        // The targets dialog is left open so that distance, time and pace can be typed into it.
        launch(skipTargets = false)
        compose.onNodeWithText("Distance (km)").performTextInput("5")
        compose.onNodeWithText("Time (min)").performTextInput("30")
        compose.onNodeWithText("Pace (min/km)").performTextInput("6")
        compose.onNodeWithText("Start").performClick()
        compose.onNodeWithText("Dist/5.0k").assertExists()
        compose.onNodeWithText("Time/30m").assertExists()
        compose.onNodeWithText("min/k/6.0").assertExists()

        // Record stays disabled until the service has a fix (see the next test), so a fix is
        // delivered first.
        serviceWithFix()
        // JO62's centre is 52.5, 13.0, and it is sent as targetLat and targetLon.
        compose.onNodeWithText("Grid").performTextInput("JO62")
        compose.onNodeWithText("Record").performClick()
        val intent = lastStartedService()
        assertEquals(5.0, intent.getDoubleExtra("targetDist", 0.0), 0.0)
        assertEquals(30.0, intent.getDoubleExtra("targetTime", 0.0), 0.0)
        assertEquals(6.0, intent.getDoubleExtra("targetPace", 0.0), 0.0)
        assertEquals(52.5, intent.getDoubleExtra("targetLat", 0.0), 1e-9)
        assertEquals(13.0, intent.getDoubleExtra("targetLon", 0.0), 1e-9)
    }

    @Test
    fun recordingAddsDistanceAnnouncesKilometresAndStopAsksFirst() {
        launch()
        // The button is disabled because no fix has arrived yet.
        compose.onNodeWithText("Record").assertIsNotEnabled()
        val service = serviceWithFix()
        TestHost.speechReady()
        compose.onNodeWithText("Record").performClick()
        val start = lastStartedService()
        assertTrue(start.getBooleanExtra("isRecording", false))
        assertTrue(start.getBooleanExtra("clearTrack", false))
        // The activity's intent is run through the service by hand, which produces the start
        // announcement.
        TestHost.command(service, start)
        assertEquals("Recording started", TestHost.spoken())

        (0..11).forEach { deliver(service, fix(52.0 + it * 0.001, 13.0)) }
        // The twelve fixes are 0.001° apart. Eleven steps of about 111 m give about 1.22 km, which
        // passes the first kilometre.
        assertEquals("1 kilometer completed", TestHost.spoken())
        compose.onNodeWithText("1.22k").assertExists()

        // While recording, Record stops, but only after a confirmation dialog.
        compose.onNodeWithText("Record").performClick()
        compose.onNodeWithText("Stop Recording?").assertExists()
        dialogButton("Stop and Save").performClick()
        assertFalse(lastStartedService().getBooleanExtra("isRecording", true))
    }

    @Test
    fun trackTogglesOnceThereIsATrack() {
        val viewModel = TestHost.viewModel(launch())
        compose.onNodeWithText("Track").assertIsNotEnabled()
        val service = serviceWithFix()
        compose.onNodeWithText("Record").performClick()
        TestHost.command(service, lastStartedService())
        deliver(service, fix(52.0, 13.0))
        // The first recorded fix gives the track a point, which enables the Track toggle.
        compose.onNodeWithText("Track").assertIsEnabled().performClick()
        assertTrue(viewModel.showTrack)
        compose.onNodeWithText("Track").performClick()
        assertFalse(viewModel.showTrack)
    }

    @Test
    fun savedLocationsLoadDeleteAndOutliveARestart() {
        // Closing the first scenario and launching again stands in for a restart, so the saved
        // list must come back from storage.
        launch().use { scenario ->
            val viewModel = TestHost.viewModel(scenario)
            compose.onNodeWithText("Grid").performTextInput("JO62qm")
            // Index 4 is the save button. With only a grid entered, it offers to save the target.
            overlayButton(4).performClick()
            compose.onNodeWithText("Name").performTextInput("Home")
            dialogButton("Save target").performClick()
            serviceWithFix()
            overlayButton(4).performClick()
            compose.onNodeWithText("Name").performTextInput("Here")
            dialogButton("Save current location").performClick()
            // A grid target is stored by its grid. The current location is stored as unsigned
            // coordinates with N and E.
            assertEquals(listOf(SavedLocation("Home", grid = "JO62qm"), SavedLocation("Here", 52.0, 13.0, "N", "E")), viewModel.savedLocations)
        }

        val scenario = launch()
        val viewModel = TestHost.viewModel(scenario)
        assertEquals(listOf("Home", "Here"), viewModel.savedLocations.map { it.id })
        // Index 3 opens the load dialog.
        overlayButton(3).performClick()
        dialogButton("Home").performClick()
        assertEquals("JO62qm", viewModel.userEnteredLocator)
        // Loading Home restores the grid text, and its centre lat is about 52.52.
        assertEquals(52.52, viewModel.locatorLatLng!!.latitude, 0.01)

        overlayButton(3).performClick()
        compose.onNode(hasAnyAncestor(isDialog()) and hasText("Here")).assertExists()
        // The first delete icon belongs to Home, the first entry in the list.
        compose.onAllNodes(hasContentDescription("Delete target"))[0].performClick()
        compose.onNodeWithText("Delete the saved target Home?").assertExists()
        dialogButton("Delete").performClick()
        assertEquals(listOf("Here"), viewModel.savedLocations.map { it.id })
        // The deletion is written back to the stored JSON, not only to memory.
        val stored = app.getSharedPreferences("saved_locations", 0).getString("locations_json", "")!!
        assertFalse(stored.contains("Home"))
    }

    @Test
    fun mapTypeAndThemeFollowTheSettingsMenu() {
        val viewModel = TestHost.viewModel(launch())
        // Index 0 opens the settings menu.
        overlayButton(0).performClick()
        compose.onNodeWithText("SATELLITE").performClick()
        assertEquals(MapType.SATELLITE, viewModel.mapType)
        overlayButton(0).performClick()
        // The current map type is marked with a check mark.
        compose.onNodeWithText("\u2713 SATELLITE").assertExists()
        compose.onNodeWithText("Dark theme").performClick()
        assertTrue(viewModel.isDarkTheme)
        overlayButton(0).performClick()
        // Once the dark theme is on, the menu offers the light theme instead.
        compose.onNodeWithText("Light theme").assertExists()
    }

    @Test
    fun clearTargetEmptiesTheTarget() {
        val viewModel = TestHost.viewModel(launch())
        compose.onNodeWithText("Grid").performTextInput("JO62")
        assertEquals(52.5, viewModel.locatorLatLng!!.latitude, 1e-9)
        // Index 2 clears both the target and the typed grid.
        overlayButton(2).performClick()
        assertNull(viewModel.locatorLatLng)
        assertEquals("", viewModel.userEnteredLocator)
    }

    @Test
    fun screenshotIsSavedInThePicturesFolder() {
        launch()
        // Index 5 takes a screenshot.
        overlayButton(5).performClick()
        val folder = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        // Only PNG files in the app's external Pictures folder are counted, and exactly one must
        // be there.
        val shots = folder.listFiles { file: File -> file.name.endsWith(".png") }!!
        assertEquals(1, shots.size)
        assertTrue(shots[0].length() > 0)
        assertEquals("Screenshot saved to ${shots[0].absolutePath}", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun quitStopsTheServiceAndCloses() {
        val scenario = launch()
        val service = serviceWithFix()
        TestHost.speechReady()
        compose.onNodeWithText("Quit").performClick()
        // The screen's Quit button only opens a confirmation, and the dialog's Quit button
        // confirms it.
        dialogButton("Quit").performClick()
        val stop = lastStartedService()
        assertEquals("STOP_SERVICE", stop.action)
        // Running the STOP_SERVICE intent makes the service stop itself and announce the stop,
        // while the activity finishes.
        TestHost.command(service, stop)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals("Activity stopped", TestHost.spoken())
        scenario.onActivity { assertTrue(it.isFinishing) }
    }
}
