/*
 * Launches MainActivity on StubSignalApp and works the Settings screen through its visible labels.
 * It checks that switching off logging reaches app.config and disk, and that turning on the TAK
 * feed with a custom host and port delivers a marker to a local StubTakReceiver. Before the launch
 * the test grants the radio permissions, records the accepted disclaimer in shared prefs and
 * plants a past activation; it then waits up to 10 s for the Menu button. Sightings are fed
 * straight into app.devices, and the screen must then show the address it is sending to.
 */
package com.selmerex.signal.settings

import android.os.Looper
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selmerex.signal.MainActivity
import com.selmerex.signal.SignalApp
import com.selmerex.signal.data.ConfigStore
import com.selmerex.signal.apex.PastActivation
import com.selmerex.signal.domain.GpsSample
import com.selmerex.signal.domain.RadioKind
import com.selmerex.signal.domain.Sighting
import com.selmerex.signal.domain.TakTarget
import com.selmerex.signal.radio.RadioPermissions
import com.selmerex.signal.stubs.StubSignalApp
import com.selmerex.signal.stubs.StubTakReceiver
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = StubSignalApp::class)
class SettingsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<SignalApp>()
    /**
     * The cast holds only because the Config annotation installs StubSignalApp as the application.
     */
    private val server = (app as StubSignalApp).apexServer

    /**
     * Stops the app's sync first and then the stub server, after every test.
     */
    @After fun stop() { app.apexSync.stop(); server.stop() }

    /**
     * Polls like the other tests' helpers but for 500 rounds of 20 ms, about 10 s, idling the main
     * looper each round.
     */
    private fun until(cond: () -> Boolean) {
        repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(20) }
        throw AssertionError("timed out")
    }

    /**
     * Finds a switch by the text beside it: a toggleable node with a sibling carrying label. It is
     * scrolled into view before being returned for a click.
     */
    private fun switchOf(label: String) = compose.onNode(isToggleable() and hasAnySibling(hasText(label))).performScrollTo()

    @Test
    fun settingsChangeAndPersistAndTheTakFeedReachesTheReceiver() = StubTakReceiver().use { tak ->
        shadowOf(app).grantPermissions(*RadioPermissions.required())
        // commit() writes synchronously, so the flag is stored before the activity starts.
        app.getSharedPreferences("signal_prefs", 0).edit().putBoolean("accepted_disclaimer", true).commit()
        PastActivation.plant(app)
        ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(10_000) { runCatching { compose.onNodeWithContentDescription("Menu").assertExists() }.isSuccess }
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Settings").performClick()

        switchOf("Write detections to disk").performClick()
        until { !app.config.settings.loggingEnabled }
        // Reloading a fresh ConfigStore shows that the switch reached disk, not just memory.
        assertEquals(false, ConfigStore(app.filesDir).also { runBlocking { it.load() } }.settings.loggingEnabled)

        switchOf("TAK / CoT feed").performClick()
        until { app.config.settings.takEnabled }
        // Custom must be stored in config before the Host and UDP port fields are used;
        // waitForIdle lets the screen recompose first.
        compose.onNodeWithText("Custom").performScrollTo().performClick()
        until { app.config.settings.takTarget == TakTarget.CUSTOM }
        compose.waitForIdle()
        compose.onNodeWithText("Host").performScrollTo().performTextInput("127.0.0.1")
        // Clearing first means the receiver's port replaces the field's current value instead of
        // being appended to it.
        compose.onNodeWithText("UDP port").performScrollTo().performTextClearance()
        compose.onNodeWithText("UDP port").performTextInput(tak.port.toString())
        until { app.config.settings.takPort == tak.port }

        val van = Sighting("AA:BB:CC:00:11:22", "AA:BB:CC:00:11:22", RadioKind.BLE, name = "Van", rssi = -50)
        // One sighting with a phone fix and the current fleets; the receiver must then get a
        // marker whose uid is selmerex- plus the sighting key.
        app.devices.onBatch(listOf(van), System.currentTimeMillis(), app.config.fleets, 30, GpsSample(0, 52.2, 4.4))
        until { tak.markers("selmerex-${van.key}").isNotEmpty() }
        // The status line must name the custom host and the receiver's port.
        compose.waitUntil(5_000) {
            runCatching { compose.onNodeWithText("Sending to 127.0.0.1:${tak.port}", substring = true).assertExists() }.isSuccess
        }
    }
}
