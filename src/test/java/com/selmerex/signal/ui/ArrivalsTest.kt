/*
 * Renders LivePane from the view model's liveUi flow and checks the arrivals count. A radio never
 * marked seen counts as new. Mark seen empties the arrivals and saves the key to arrivalKnownKeys
 * on disk, and Reset brings the radio back. The last step checks that restarting the follow
 * session leaves the arrivals unchanged.
 */
package com.selmerex.signal.ui

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selmerex.signal.SignalApp
import com.selmerex.signal.data.ConfigStore
import com.selmerex.signal.domain.RadioKind
import com.selmerex.signal.domain.Sighting
import com.selmerex.signal.ui.screen.LivePane
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ArrivalsTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<SignalApp>()
    private val vm = SignalViewModel(app)

    @Test
    fun newRadioIsAnArrivalUntilMarkedSeenAndBackAfterReset() {
        compose.setContent {
            val ui by vm.liveUi.collectAsState()
            LivePane(ui, vm) {}
        }
        val radio = Sighting("k-new", "AA:BB:CC:00:00:09", RadioKind.BLE, name = "Fresh tag", rssi = -60)
        // Empty fleets and decaySec 30; arrivals are tracked by the sighting key k-new, not by the
        // MAC.
        app.devices.onBatch(listOf(radio), System.currentTimeMillis(), emptyList(), decaySec = 30)
        compose.await { vm.liveUi.value.arrivals.keys == setOf("k-new") }
        compose.onNodeWithText("1 new").assertExists()

        compose.onNodeWithText("Mark seen").performClick()
        compose.await { vm.liveUi.value.arrivals.count == 0 }
        compose.onNodeWithText("0 new").assertExists()
        // The seen key must survive in a freshly loaded store, not only in memory.
        val saved = ConfigStore(app.filesDir).also { runBlocking { it.load() } }
        assertEquals(setOf("k-new"), saved.config.value.arrivalKnownKeys)

        compose.onNodeWithText("Reset").performClick()
        compose.await { vm.liveUi.value.arrivals.keys == setOf("k-new") }
        compose.onNodeWithText("1 new").assertExists()
        // Restarting the follow session is queued on Protection's worker; the arrivals stay.
        compose.onNodeWithText("Reset follow session").performClick()
        // Asserted straight after the click, without waiting.
        assertEquals(1, vm.liveUi.value.arrivals.count)
    }
}
