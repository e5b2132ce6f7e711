package com.selmerex.signal.ui

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selmerex.signal.MainActivity
import com.selmerex.signal.SignalApp
import com.selmerex.signal.apex.PastActivation
import com.selmerex.signal.data.ConfigStore
import com.selmerex.signal.domain.RadioKind
import com.selmerex.signal.domain.ScanStats
import com.selmerex.signal.domain.Sighting
import com.selmerex.signal.domain.ViewMode
import com.selmerex.signal.radio.RadioPermissions
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onAllNodesWithContentDescription
import org.robolectric.annotation.Config
import com.selmerex.signal.stubs.StubSignalApp
import org.junit.Test
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(AndroidJUnit4::class)
@Config(application = StubSignalApp::class)
class LiveTabTest {
    /**
     * The app the view model reads. Under Robolectric the view-model factory keeps the first
     * test's Application, so later tests must feed that one, not the current one.
     */
    private val app: SignalApp get() = vm().app

    /** Grants the radio permissions and plants a past activation before the activity starts. */
    @get:Rule(order = 0)
    val gates = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                val context = ApplicationProvider.getApplicationContext<SignalApp>()
                shadowOf(context).grantPermissions(*RadioPermissions.required())
                PastActivation.plant(context)
                base.evaluate()
            }
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * Publishes the tile and the phone as just heard (the phone [phoneAgeMs] ago), plus [extra].
     * The live list drops radios by wall-clock age, so each check feeds fresh times.
     */
    private fun feed(vararg extra: Sighting, phoneAgeMs: Long = 2_000) {
        val now = System.currentTimeMillis()
        val tile = Sighting("k-tile", "AA:BB:CC:00:00:01", RadioKind.BLE, name = "Tile tag", rssi = -50,
            firstSeen = now - 5_000, lastSeen = now, fleetIds = listOf("builtin-tile"), vendor = "Tile Inc")
        val phone = Sighting("k-phone", "AA:BB:CC:00:00:02", RadioKind.WIFI, name = "Pixel 7", rssi = -70,
            firstSeen = now - 60_000, lastSeen = now - phoneAgeMs, channel = 6, frequencyMhz = 2437)
        app.devices.publish(listOf(tile, phone) + extra, ScanStats(wifiNow = 1, bleNow = 1, namedNow = 1))
        compose.waitForIdle()
    }

    /** The disclaimer flag lives on in the kept Application; later tests expect it unset. */
    @After
    fun forgetDisclaimer() {
        app.getSharedPreferences("signal_prefs", 0).edit().clear().commit()
    }

    private fun vm() = ViewModelProvider(compose.activity)[SignalViewModel::class.java]

    private fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** Taps a choice of the scan options, scrolled into view first. */
    private fun pick(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /** Opens or closes the scan options; the flag is a saved setting, so it lands asynchronously. */
    private fun picker(open: Boolean) {
        compose.onNodeWithContentDescription(if (open) "Show scan options" else "Hide scan options").performClick()
        settle { app.config.settings.scanControlsExpanded == open }
    }

    /** Settings are saved on the IO thread and published back on the main looper: pump it until [done]. */
    private fun settle(done: () -> Boolean) {
        compose.waitUntil(5_000) {
            ShadowLooper.idleMainLooper()
            done()
        }
        compose.waitForIdle()
    }

    private fun openLiveFromRadarMenu() {
        // The disclaimer shows unless an earlier test in this JVM accepted it (see [app]).
        if (compose.onAllNodesWithText("I understand").fetchSemanticsNodes().isNotEmpty()) click("I understand")
        // Each test starts from the first-start config and an empty registry.
        runBlocking { app.config.update { app.config.seed() } }
        app.devices.publish(emptyList(), ScanStats())
        settle { vm().liveUi.value.settings == app.config.settings }
        compose.waitUntil(30_000) { compose.onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Menu").performClick()
        click("Live")
        feed()
        compose.onNodeWithText("Tile tag").assertExists()
    }

    @Test
    fun shellReachesLiveFromTheRadarMenuAndEachTab() {
        openLiveFromRadarMenu()
        compose.onNodeWithText("SELMEREX \u00b7 SIGNAL").assertExists()
        for (tab in listOf("Filters", "Signatures", "Reports", "Settings")) {
            // The nav bar's tab (the bar is laid out before the screen, whose texts may repeat it).
            compose.onAllNodesWithText(tab).onFirst().performClick()
            // The tab's screen replaces the Live list.
            compose.onNodeWithText("Tile tag").assertDoesNotExist()
        }
        click("Live")
        feed()
        compose.onNodeWithText("Pixel 7").assertExists()
        compose.onNodeWithContentDescription("Back").performClick()
        compose.onNodeWithContentDescription("Menu").assertExists()
    }

    @Test
    fun eachViewModeShowsTheHeardRadiosAndPersists() {
        openLiveFromRadarMenu()
        val shows = mapOf(
            "Sections" to "Signatures of interest \u00b7 1",
            "Radar" to "2 radios \u00b7 pinch to zoom",
            "Outline" to "2 radios \u00b7 1 unmatched",
            "Timeline" to "Pixel 7",
            "Ranked" to "Pixel 7",
        )
        for ((mode, text) in shows) {
            picker(true)
            pick(mode)
            picker(false)
            settle { app.config.settings.viewMode.name.equals(mode, true) }
            feed()
            compose.onNodeWithText(text).assertExists()
        }
        // The outline opens a class to its signature (its name is also the class's meta) and the
        // signature to its radio.
        picker(true)
        pick("Outline")
        picker(false)
        settle { app.config.settings.viewMode == ViewMode.OUTLINE }
        // "Decoded" hides the empty classes, leaving Finder tags and the unmatched radios. The
        // tile's signature hit opened its class and signature; a tap on the class closes it.
        click("Decoded")
        settle { app.config.settings.outlineHideEmptyClasses }
        feed()
        compose.onNodeWithText("Phones").assertDoesNotExist()
        compose.onNodeWithText("Tile tag").assertExists()
        click("Finder tags")
        compose.onNodeWithText("Tile tag").assertDoesNotExist()
        val saved = ConfigStore(app.filesDir).also { runBlocking { it.load() } }
        assertEquals(ViewMode.OUTLINE, saved.settings.viewMode)
    }

    @Test
    fun pickerRowSettingsChangeTheRowsAndPersist() {
        openLiveFromRadarMenu()
        picker(true)
        pick("Seen times")
        pick("Frequency")
        pick("Sub: Vendor")
        pick("15s")
        picker(false)
        settle { app.config.settings.decaySec == 15 }
        feed()
        compose.onAllNodesWithText("first ", substring = true).assertCountEquals(2)
        compose.onNodeWithText("Tile Inc").assertExists()
        compose.onNodeWithText("ch 6 \u00b7 2437 MHz").assertExists()
        // Unheard for 20 s, the phone is past the 15 s decay and leaves the list.
        feed(phoneAgeMs = 20_000)
        compose.onNodeWithText("Pixel 7").assertDoesNotExist()
        compose.onNodeWithText("Tile tag").assertExists()
        val saved = ConfigStore(app.filesDir).also { runBlocking { it.load() } }.settings
        assertEquals(listOf(true, true, 15), listOf(saved.showSeenTimes, saved.showFrequency, saved.decaySec))
        assertEquals("VENDOR", saved.listSubtitleLine.name)
    }

    @Test
    fun pauseHoldsTheListAndOpeningADeviceSelectsIt() {
        openLiveFromRadarMenu()
        click("Pause")
        compose.onNodeWithText("SELMEREX \u00b7 SIGNAL  \u00b7  PAUSED").assertExists()
        val now = System.currentTimeMillis()
        feed(Sighting("k-watch", "AA:BB:CC:00:00:03", RadioKind.BLE, name = "Galaxy Watch", rssi = -60, lastSeen = now))
        compose.onNodeWithText("Galaxy Watch").assertDoesNotExist()
        click("Live")
        settle { vm().liveUi.value.devices.any { it.key == "k-watch" } }
        compose.onNodeWithText("Galaxy Watch").assertExists()
        click("Galaxy Watch")
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("Bluetooth Low Energy advertiser", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        assertEquals("k-watch", vm().liveUi.value.selected?.key)
    }
}
