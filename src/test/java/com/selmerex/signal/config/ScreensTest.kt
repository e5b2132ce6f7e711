/*
 * Drives the Compose filter and signature screens with real clicks and text input, then checks the
 * results in the app's config. Two tests host a single screen with setContent and a fresh
 * SignalViewModel. The third launches MainActivity through openSignatures and builds a signature
 * with a decode. It then feeds BLE advertisements, runs ScanService and reads the decoded fields
 * on the Live list and the detail view. The local until also waits for Compose to go idle, so UI
 * changes settle between checks.
 */
package com.selmerex.signal.config

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selmerex.signal.MainActivity
import com.selmerex.signal.SignalApp
import com.selmerex.signal.apex.PastActivation
import com.selmerex.signal.domain.MatchRule
import com.selmerex.signal.domain.RadioKind
import com.selmerex.signal.domain.RuleKind
import com.selmerex.signal.domain.Sighting
import com.selmerex.signal.radio.RadioFeed
import com.selmerex.signal.radio.ScanService
import com.selmerex.signal.stubs.StubSignalApp
import com.selmerex.signal.ui.SignalUi
import com.selmerex.signal.ui.SignalViewModel
import com.selmerex.signal.ui.screen.FiltersScreen
import com.selmerex.signal.ui.screen.FleetsScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Launches MainActivity past its gates (a past activation, radios allowed) and opens the Signatures tab. */
internal fun ComposeTestRule.openSignatures(app: SignalApp) {
    // The activation must be planted before launch so the activity finds credentials; it needs
    // StubSignalApp's Apex server, so tests calling this carry that Config.
    PastActivation.plant(app)
    RadioFeed.grantAndEnable(app)
    app.getSharedPreferences("signal_prefs", 0).edit().putBoolean("accepted_disclaimer", true).commit()
    ActivityScenario.launch(MainActivity::class.java)
    // Up to 30 000 ms for the first launch; the Menu button appearing marks the shell as shown.
    waitUntil(30_000) { onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isNotEmpty() }
    onNodeWithContentDescription("Menu").performClick()
    // Live is opened from the menu first; onFirst picks one node because the Signatures label can
    // appear in more than one place.
    onNodeWithText("Live").performClick()
    onAllNodesWithText("Signatures").onFirst().performClick()
}

@RunWith(AndroidJUnit4::class)
class ScreensTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<SignalApp>()

    /**
     * Unlike the package-level until, this also calls compose.waitForIdle, so recomposition
     * finishes between checks.
     */
    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!cond() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); compose.waitForIdle(); Thread.sleep(10)
        }
        assertTrue(cond())
    }

    @Test
    fun filtersPresetsApplyAndSave() {
        val vm = SignalViewModel(app)
        compose.setContent { FiltersScreen(SignalUi(fleets = app.config.fleets), vm) }
        compose.onNodeWithText("Close by").performClick()
        // The Close by preset sets rssiMin to -60.
        until { app.config.config.value.filter.rssiMin == -60 }
        compose.onNodeWithText("Save current as…").performClick()
        // The dialog's only text field takes the preset name.
        compose.onNode(hasSetTextAction()).performTextInput("Near")
        compose.onNodeWithText("Save").performClick()
        until { app.config.config.value.presets.any { it.name == "Near" && it.filter.rssiMin == -60 } }
    }

    @Test
    fun newSignatureFromTheEditorMatchesASighting() {
        val vm = SignalViewModel(app)
        compose.setContent { FleetsScreen(SignalUi(), vm) {} }
        compose.onNodeWithText("New").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Widgets")
        compose.onNodeWithText("Add rule").performScrollTo().performClick()
        // Index 1 is the new rule's value field, while index 0 is the name field filled above.
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("C0:FF:EE")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        until { app.config.fleets.any { it.name == "Widgets" } }
        val f = app.config.fleets.first { it.name == "Widgets" }
        assertEquals(listOf(MatchRule(RuleKind.OUI, "C0:FF:EE")), f.rules)
        // The rule C0:FF:EE matches the lowercase MAC c0:ff:ee:01:02:03, so OUI matching ignores
        // case.
        assertTrue(f.matches(Sighting(key = "k", mac = "c0:ff:ee:01:02:03", kind = RadioKind.BLE)))
    }

    @Test
    @Config(application = StubSignalApp::class)
    fun decodeFromTheEditorShowsOnTheLiveRow() {
        compose.openSignatures(app)
        compose.onNodeWithText("New").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Beacons")
        compose.onNodeWithText("Add rule").performScrollTo().performClick()
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("C0:FF:EE")
        compose.onNodeWithText("None").performScrollTo().performClick()
        compose.onNodeWithText("Company id").performTextInput("0x0157")
        repeat(2) { compose.onNodeWithText("Add field").performClick() }
        // field1 is read at offset 1 and field2 at offset 9; each payload below is two bytes, so
        // only offset 1 exists.
        compose.onAllNodesWithText("At")[0].performTextReplacement("1")
        compose.onAllNodesWithText("At")[1].performTextReplacement("9")
        compose.onNodeWithText("Done").performScrollTo().performClick()
        compose.onNodeWithText("Save").performScrollTo().performClick()
        until { app.config.fleets.any { it.name == "Beacons" } }
        // Two radios of the signature, company 0x0157: bytes 05 3C and 05 07; field2 is past the end.
        RadioFeed.feedBle(app, RadioFeed.ble(app, "C0:FF:EE:00:00:01", -50, RadioFeed.adv("Beacon A", 0x0157, byteArrayOf(5, 0x3C))),
            RadioFeed.ble(app, "C0:FF:EE:00:00:02", -60, RadioFeed.adv("Beacon B", 0x0157, byteArrayOf(5, 7))))
        // The service is built and started directly so it reads the advertisements fed above.
        Robolectric.buildService(ScanService::class.java).create().startCommand(0, 1)
        compose.onAllNodesWithText("Live").onFirst().performClick()
        // Worked: Beacon A's byte at offset 1 is 0x3C, shown as 60, and Beacon B's is 7.
        until { compose.onAllNodesWithText("field1: 60").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("field1: 7").assertExists()
        compose.onNodeWithText("field2", substring = true).assertDoesNotExist()
        // Opening Beacon A's detail shows the field name and its value 60 as separate texts.
        compose.onAllNodesWithText("Beacon A").onFirst().performClick()
        until { compose.onAllNodesWithText("field1").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("60").assertExists()
    }
}
