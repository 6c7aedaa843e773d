package com.example.gpsboatspeed

import android.Manifest
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.gpsboatspeed.TestHost.app
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class MainActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Before
    fun setUp() = TestHost.reset()

    private fun launch(): ActivityScenario<MainActivity> {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        return ActivityScenario.launch(MainActivity::class.java)
    }

    @Test
    fun fixesFromTheServiceShowSpeedAndAccuracy() {
        launch().use {
            compose.onNodeWithText("Skip").performClick()
            val service = TestHost.startService()
            TestHost.deliver(service, TestHost.fix(52.52, 13.405, 5f), TestHost.fix(52.52, 13.405, 5f), TestHost.fix(52.52, 13.405, 5f))
            compose.onNodeWithText("18.0").assertExists()
            compose.onNodeWithText("GPS: GOOD (5m)").assertExists()
            compose.onNodeWithText("Grid: JO62qm").assertExists()
        }
    }
}
