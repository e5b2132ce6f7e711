/*
 * Exercises DeviceDetailScreen and the view model calls behind it: decoded fields of one sighting,
 * watch toggling, signature drafting, share text with and without privacy masking, the family
 * hint, saved notes and the hunt cue. The first test composes the screen from app.config's live
 * flow, so changing demoMode during the test recomposes it. Persistence checks reload a fresh
 * ConfigStore from filesDir. The await extension defined here is also used by ArrivalsTest.
 */
package com.selmerex.signal.ui

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selmerex.signal.SignalApp
import com.selmerex.signal.data.ConfigStore
import com.selmerex.signal.domain.GpsSample
import com.selmerex.signal.domain.Hunt
import com.selmerex.signal.domain.RadioFacts
import com.selmerex.signal.domain.RadioKind
import com.selmerex.signal.domain.RssiSample
import com.selmerex.signal.domain.ServiceDataRecord
import com.selmerex.signal.domain.Sighting
import com.selmerex.signal.ui.screen.DeviceDetailScreen
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Config saves run on a real IO thread: wait in real time, letting the main looper run. */
internal fun ComposeContentTestRule.await(done: () -> Boolean) {
    // Up to 100 rounds of waitForIdle, check and a 50 ms sleep, about 5 s in all before failing.
    repeat(100) {
        waitForIdle()
        if (done()) return
        Thread.sleep(50)
    }
    throw AssertionError("not reached in 5 s")
}

@RunWith(AndroidJUnit4::class)
class DeviceDetailTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<SignalApp>()
    private val vm = SignalViewModel(app)

    /**
     * A randomized tag with a manufacturer id, a service UUID, one GPS fix and facts holding tx
     * power, flags and service data, so each section asserted below has data to show.
     */
    private val tag = Sighting(
        key = "C4:11:22:33:44:55", mac = "C4:11:22:33:44:55", kind = RadioKind.BLE, name = "Tile",
        rssi = -58, lastSeen = 1_000L, rssiMin = -80, rssiMax = -50, randomized = true,
        serviceUuids = listOf("FEAA"), fleetIds = listOf("builtin-tile"), manufacturerId = 0x004C, manufacturerDataHex = "10051C1E",
        gpsTrail = listOf(GpsSample(1_000L, 48.85837, 2.29448)),
        facts = RadioFacts(txPowerDbm = -4, advFlags = 0x06, serviceData = listOf(ServiceDataRecord("FEAA", "10EE0367697468756207"))),
    )

    @Test
    fun openReadWatchAndShare() {
        // watched and demoMode are read from the config flow inside setContent, so the screen
        // follows watchlist and privacy changes made by the test.
        compose.setContent {
            val config by app.config.config.collectAsState()
            DeviceDetailScreen(
                device = tag, vm = vm, watched = config.watchlist.any { it.key == tag.key },
                onBack = {}, onCreateFleetFromDevice = { vm.beginCreateFrom(tag) }, onHuntDetectedDevice = {},
                demoMode = config.settings.demoMode,
            )
        }
        compose.onNodeWithText("C4:11:22:33:44:55").assertExists()
        compose.onNodeWithText("Bluetooth Low Energy advertiser").assertExists()
        // The rssi of -58 must appear with its strength word; -4 dBm is the tx power from facts.
        compose.onNodeWithText("-58 dBm — strong", substring = true).assertExists()
        compose.onNodeWithText("-4 dBm", substring = true).assertExists()
        compose.onNodeWithText("FEAA  ·  Eddystone beacon").performScrollTo().assertExists()
        compose.onNodeWithText("https://github.com").performScrollTo().assertExists()
        compose.onNodeWithText("General discoverable · BLE only").performScrollTo().assertExists()
        compose.onNodeWithText("Nearby info (iPhone, iPad, Mac or Watch)").performScrollTo().assertExists()
        compose.onNodeWithText("Finder tags").performScrollTo().assertExists()

        compose.onNodeWithContentDescription("Watch").performClick()
        // Each click flips the watch state; the saved label comes from the sighting name.
        compose.await { vm.isWatched(tag.key) }
        assertEquals("Tile", vm.watchLabelFor(tag.key))
        compose.onNodeWithContentDescription("Watch").performClick()
        compose.await { !vm.isWatched(tag.key) }

        // A randomized address gives no OUI rule.
        compose.onNodeWithText("Make a signature").performScrollTo().performClick()
        // The draft rules follow from the name, manufacturerId and serviceUuids, in that order.
        assertEquals(listOf("NAME", "MANUFACTURER", "SERVICE_UUID"), vm.fleetDraft.value!!.rules.map { it.kind.name })

        // The plain text carries the full MAC and the trail coordinates. With demoMode on, the
        // text starts with Privacy mode, keeps only the first three MAC octets and drops the
        // coordinates. The screen shows the same masked MAC.
        val plain = vm.deviceShareText(tag)
        assertTrue(plain.contains("MAC: C4:11:22:33:44:55") && plain.contains("48.85837, 2.29448"))
        runBlocking { app.config.update { it.copy(settings = it.settings.copy(demoMode = true)) } }
        val masked = vm.deviceShareText(tag)
        assertTrue(masked.startsWith("Privacy mode:") && masked.contains("MAC: C4:11:22:**:**:**"))
        assertFalse(masked.contains("33:44:55") || masked.contains("48.85837"))
        compose.onNodeWithText("C4:11:22:**:**:**").assertExists()
    }

    @Test
    fun familyHintCountsTheRadiosThatShareATrait() {
        // Both radios share one manufacturerId and names starting with Sensor, so the hint must
        // count 2.
        fun radio(mac: String, name: String) = Sighting(mac, mac, RadioKind.BLE, name = name, rssi = -60, manufacturerId = 0x0999)
        val one = radio("00:11:22:00:00:01", "Sensor 1")
        app.devices.onBatch(listOf(one, radio("00:11:22:00:00:02", "Sensor 2")), System.currentTimeMillis(), emptyList(), decaySec = 30)
        vm.select(one)
        // Positional arguments: device, vm, watched false, three no-op callbacks, demoMode false.
        compose.setContent { DeviceDetailScreen(one, vm, false, {}, {}, {}, false) }
        compose.waitUntil(5_000) {
            runCatching { compose.onNodeWithText("2 radios look alike (Sensor)", substring = true).performScrollTo() }.isSuccess
        }
    }

    @Test
    fun bookmarkNoteSurvivesRestart() {
        // The note is passed padded and must be saved trimmed, with the label taken from the
        // device name.
        vm.saveRadioNotes(tag, "  parked blue van  ")
        compose.await { vm.hasObserverNote(tag) }
        val reloaded = ConfigStore(app.filesDir).also { runBlocking { it.load() } }
        val saved = reloaded.watchlist.single { it.key == tag.key }
        assertEquals("parked blue van" to "Tile", saved.notes to saved.label)
    }

    @Test
    fun huntCueFollowsRssi() {
        fun s(at: Long, rssi: Int) = RssiSample(at, rssi)
        // rising climbs from -80 to -66 over 5 s. Mapping each value to -150 - rssi mirrors it
        // into a falling series, e.g. -80 to -70 and -66 to -84, which must give COLDER.
        val rising = listOf(s(0, -80), s(1_000, -79), s(2_000, -80), s(3_000, -70), s(4_000, -68), s(5_000, -66))
        assertEquals(Hunt.Cue.WARMER, Hunt.cue(rising, 5_500, 5_000, lost = false))
        assertEquals(Hunt.Cue.COLDER, Hunt.cue(rising.map { s(it.at, -150 - it.rssi) }, 5_500, 5_000, false))
        // The first three samples, -80, -79, -80, are flat, so the cue is STEADY.
        assertEquals(Hunt.Cue.STEADY, Hunt.cue(rising.take(3), 2_500, 2_000, false))
        // The same samples judged at 20 000 ms instead of 5 500 give STALE. An empty list with a
        // null third argument gives WAITING, and lost = true gives LOST.
        assertEquals(Hunt.Cue.STALE, Hunt.cue(rising, 20_000, 5_000, false))
        assertEquals(Hunt.Cue.WAITING, Hunt.cue(emptyList(), 0, null, false))
        assertEquals(Hunt.Cue.LOST, Hunt.cue(rising, 5_500, null, true))

        vm.startHunt(tag)
        assertEquals(tag.key, vm.huntKey.value)
        vm.stopHunt()
        // stopHunt clears the key and resets the expiry to 0.
        assertEquals(null to 0L, vm.huntKey.value to vm.huntExpires.value)
    }
}
