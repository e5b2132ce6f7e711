/*
 * Clicks through the Protection screens in a launched MainActivity on the stub application. It
 * starts from a planted past activation, with permissions granted and the disclaimer already
 * accepted. The flow enables Protection, opens the device list, deletes all Protection data, which
 * turns Protection off and asks for consent again, and then deactivates, after which no
 * credentials remain. Steps wait on visible text or on engine state rather than on fixed delays.
 * Teardown stops sync and the server and clears the shared preferences, so the disclaimer flag
 * does not carry into other tests.
 */
package com.selmerex.signal.pro

import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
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
import com.selmerex.signal.radio.RadioPermissions
import com.selmerex.signal.stubs.StubSignalApp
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
class ProtectionScreensTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<SignalApp>()
    private val server = (app as StubSignalApp).apexServer

    @After fun stop() {
        app.apexSync.stop(); server.stop()
        app.getSharedPreferences("signal_prefs", 0).edit().clear().commit()
    }

    /**
     * Scrolling first lets the click reach entries below the visible part of a scrolling screen.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Matches on a substring for up to 10 s; the compose rule throws if the text never appears.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun behindTheGateRadarSettingsIntroDevicesDeleteAndSignOut() {
        shadowOf(app).grantPermissions(*RadioPermissions.required())
        app.getSharedPreferences("signal_prefs", 0).edit().putBoolean("accepted_disclaimer", true).commit()
        PastActivation.plant(app)
        runBlocking { app.config.update { it.copy(settings = it.settings.copy(tagLocation = false)) } }
        ActivityScenario.launch(MainActivity::class.java).use { flow() }
    }

    private fun flow() {
        waitFor("Protection off · activate in the menu")

        // Radar menu → Protection settings; tagging is off, so the intro is offered.
        compose.onNodeWithContentDescription("Menu").performClick()
        click("Protection")
        waitFor("Activated for client client-1.")
        // Tag location is switched on only once the screen is showing, before the enable switch is
        // pressed.
        runBlocking { app.config.update { it.copy(settings = it.settings.copy(tagLocation = true)) } }
        compose.onNodeWithContentDescription("Enable SELMEREX protection").performScrollTo().performClick()
        // Waits on the engine's flag first, then checks that the switch shows it.
        compose.waitUntil(10_000) { app.pro.enabled.value }
        compose.onNodeWithContentDescription("Enable SELMEREX protection").assertIsOn()

        click("Manage devices")
        waitFor("Protection devices")
        compose.onNodeWithContentDescription("Back").performClick()

        click("Delete all Protection data")
        compose.onNodeWithText("Delete").performClick()
        // Deleting everything turns Protection off again.
        compose.waitUntil(10_000) { !app.pro.enabled.value }
        waitFor("Review activation and consent") // the consent went with the data
        click("Review activation and consent")
        waitFor("Consent")
        compose.onNodeWithContentDescription("Back").performClick()

        click("Deactivate")
        // The first click opens a confirmation; onLast picks the later of the two nodes labelled
        // Deactivate.
        compose.onAllNodesWithText("Deactivate").onLast().performClick()
        waitFor("Activation code")
        // After deactivation the app holds no credentials.
        assertEquals(null, app.apex.credentials())
    }
}
