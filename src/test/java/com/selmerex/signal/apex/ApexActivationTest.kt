/*
 * Checks the Apex activation gate against the Apex server that StubSignalApp starts, which refuses
 * every code. A refused code shows the server's message, keeps the gate on screen and stores no
 * credentials, and a rate-limited reply shows its own message. Permissions and the disclaimer flag
 * are set before each test so MainActivity opens past those gates. The after-step stops sync and
 * the server and clears the preferences so nothing carries into the next test. A blank code is
 * checked directly on ApexActivationFlow.
 */
package com.selmerex.signal.apex

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selmerex.signal.MainActivity
import com.selmerex.signal.SignalApp
import com.selmerex.signal.data.apex.ApexActivationFlow
import com.selmerex.signal.data.apex.ApexActivationState
import com.selmerex.signal.data.apex.ApexDevice
import com.selmerex.signal.radio.RadioPermissions
import com.selmerex.signal.stubs.StubSignalApp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = StubSignalApp::class)
class ApexActivationTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<SignalApp>()
    private val server = (app as StubSignalApp).apexServer

    /**
     * The preference file name and key must match what the app reads; commit() writes
     * synchronously, so the flag is in place before the activity launches.
     */
    @Before fun pastTheFirstGates() {
        shadowOf(app).grantPermissions(*RadioPermissions.required())
        app.getSharedPreferences("signal_prefs", 0).edit().putBoolean("accepted_disclaimer", true).commit()
    }

    @After fun stop() {
        app.apexSync.stop(); server.stop()
        app.getSharedPreferences("signal_prefs", 0).edit().clear().commit()
    }

    /**
     * Polls for up to 10 000 ms; substring matching lets the message sit inside longer text, and
     * waitUntil throws on timeout, failing the test.
     */
    private fun waitFor(text: String) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Scrolls first so controls lower on the gate can be clicked; onNodeWithText needs exactly one
     * matching node.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun theGateShowsTheServersRefusalAndStays() {
        ActivityScenario.launch(MainActivity::class.java).use {
            click("I understand and consent to on-device protection.")
            compose.onNodeWithText("Activation code").performScrollTo().performTextInput("CODE-1")
            click("Activate Protection")
            waitFor("That activation code is invalid, has expired, or was already used.")
            compose.onNodeWithText("Activation code").assertExists()
            assertEquals(null, app.apex.credentials())

            // The server reads rateLimited on the next request, so the same code is sent again
            // with only the flag changed.
            server.rateLimited = true
            click("Activate Protection")
            waitFor("Too many attempts. Wait a moment and try again.")
        }
        // A blank code never reaches the server.
        val flow = ApexActivationFlow(app.apex, enableLocalPro = {})
        assertEquals(
            ApexActivationState.Error("Enter the activation code from SELMEREX."),
            runBlocking { flow.activate("  ", ApexDevice("Pixel", "Pixel", "15", "1.0.18")) },
        )
    }
}
