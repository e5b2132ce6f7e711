/*
 * Runs the full path from MainActivity on StubSignalApp. With permissions, consent and a planted
 * activation in place, a radio fed into app.devices is opened from the Live list, watched, then
 * hunted while later batches get louder. waitFor matches any node containing the text, so it also
 * finds longer labels. After leaving the hunt, the test checks the watched entry in app.config.
 */
package com.selmerex.signal.ui

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selmerex.signal.MainActivity
import com.selmerex.signal.SignalApp
import com.selmerex.signal.apex.PastActivation
import com.selmerex.signal.domain.RadioKind
import com.selmerex.signal.domain.Sighting
import com.selmerex.signal.radio.RadioPermissions
import com.selmerex.signal.stubs.StubSignalApp
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** From MainActivity: a heard radio opened from Live, read, watched, hunted as it gets louder. */
@RunWith(AndroidJUnit4::class)
@Config(application = StubSignalApp::class)
class DeviceJourneyTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<SignalApp>()
    private val server = (app as StubSignalApp).apexServer

    @After fun stop() { app.apexSync.stop(); server.stop() }

    /**
     * Waits up to 10 s. fetchSemanticsNodes on a substring match returns an empty list instead of
     * throwing when nothing matches.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Every hear uses the same key and MAC; only rssi and time change between calls.
     */
    private fun hear(rssi: Int, at: Long) = app.devices.onBatch(
        listOf(Sighting("D0:11:22:33:44:55", "D0:11:22:33:44:55", RadioKind.BLE, name = "Tile", rssi = rssi, serviceUuids = listOf("FEED"))),
        at, app.config.fleets, 30,
    )

    @Test
    fun openWatchAndHuntAHeardRadio() {
        shadowOf(app).grantPermissions(*RadioPermissions.required())
        app.getSharedPreferences("signal_prefs", 0).edit().putBoolean("accepted_disclaimer", true).commit()
        // Unlike SettingsScreenTest, the activation is planted with localPro = true.
        PastActivation.plant(app, localPro = true)
        ActivityScenario.launch(MainActivity::class.java)
        waitFor("All clear") // activated with consent and location tagging (on by default): Protection runs

        val t0 = System.currentTimeMillis()
        hear(-80, t0)
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.onNodeWithText("Live").performClick()
        waitFor("Tile")
        // Index 0 because the name can match more than one node.
        compose.onAllNodesWithText("Tile")[0].performClick()
        waitFor("Bluetooth Low Energy advertiser")
        compose.onNodeWithText("Tile tracker", substring = true).performScrollTo().assertExists()

        compose.onNodeWithContentDescription("Watch").performClick()
        // The config is saved on a real IO thread: wait in real time.
        repeat(100) { if (app.config.watchlist.isEmpty()) { Thread.sleep(50); compose.waitForIdle() } }

        // The watch loop above always runs its 100 rounds but sleeps only while the watchlist is
        // empty, so it waits about 5 s at most and never fails by itself.
        compose.onNodeWithText("Hunt").performScrollTo().performClick()
        waitFor("Hunt · Tile")
        // Five hears 1 s apart after the -80 at t0: the same rising series that DeviceDetailTest
        // expects to give WARMER.
        for ((i, rssi) in listOf(-79, -80, -70, -68, -66).withIndex()) hear(rssi, t0 + (i + 1) * 1_000L)
        waitFor("Warmer")
        compose.onNodeWithText("Stop hunt").performClick()
        waitFor("Bluetooth Low Energy advertiser")
        // single() fails unless the watchlist holds exactly one entry.
        assertTrue(app.config.watchlist.single().let { it.key == "D0:11:22:33:44:55" && it.label == "Tile" })
    }
}
