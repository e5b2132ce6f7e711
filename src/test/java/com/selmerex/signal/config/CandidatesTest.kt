/*
 * Checks signature candidates mined from the sighting log. SignalViewModel turns the logged names
 * into a name rule. A selected radio gets a family hint, which moves from FAMILY to KNOWN once a
 * signature is saved from the candidate, and after that the same candidate is no longer offered. A
 * second test reaches the Candidates view through the Signatures tab. Both tests poll with until
 * because the view model's work finishes asynchronously.
 */
package com.selmerex.signal.config

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selmerex.signal.SignalApp
import com.selmerex.signal.domain.FamilyVerdict
import com.selmerex.signal.domain.MatchRule
import com.selmerex.signal.domain.RadioKind
import com.selmerex.signal.domain.RuleKind
import com.selmerex.signal.domain.Sighting
import com.selmerex.signal.stubs.StubSignalApp
import com.selmerex.signal.ui.SignalViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
class CandidatesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<SignalApp>()

    private fun ble(mac: String, name: String, mfg: Int? = null) =
        Sighting(key = mac, mac = mac, kind = RadioKind.BLE, name = name, rssi = -60, manufacturerId = mfg)

    @Test
    fun candidatesFromTheLogSeedASignatureAndTheFamilyHint() {
        // Random MACs (0x02 set in the first byte) give no maker prefix; the Apple radios are named
        // by a built-in signature, so only the Gizmo family is a candidate.
        runBlocking {
            // Gizmo 1 is logged twice, yet the expected count below is 2, one for Gizmo 1 and one
            // for Gizmo_22; Lonely appears alone and yields no candidate.
            app.logs.append(listOf(ble("42:00:00:00:00:01", "Gizmo 1"), ble("46:00:00:00:00:02", "Gizmo_22")), 1_000L, null)
            app.logs.append(listOf(ble("4A:00:00:00:00:03", "Phone", 0x4C), ble("4E:00:00:00:00:04", "Pad", 0x4C)), 2_000L, null)
            app.logs.append(listOf(ble("42:00:00:00:00:01", "Gizmo 1"), ble("52:00:00:00:00:05", "Lonely")), 3_000L, null)
        }
        // A fresh view model reads the log and config through the app object, so it sees the
        // appends above.
        val vm = SignalViewModel(app)
        vm.startSignatureCandidates()
        until { !vm.candidates.value.running }
        val found = vm.candidates.value.items
        assertEquals(listOf(MatchRule(RuleKind.NAME, "Gizmo")), found.map { it.rule })
        assertEquals(2, found[0].count)

        // Gizmo 9 is not in the log, yet the hint still reports FAMILY for it.
        vm.select(ble("5A:00:00:00:00:09", "Gizmo 9"))
        until { vm.familyHint.value?.verdict == FamilyVerdict.FAMILY }
        vm.beginCreateFromCandidate(found[0])
        // fleetDraft must be set by beginCreateFromCandidate; the !! fails the test if it is not.
        vm.saveFleet(vm.fleetDraft.value!!)
        until { app.config.fleets.any { it.name == "Gizmo" } }
        until { vm.familyHint.value?.verdict == FamilyVerdict.KNOWN }
        vm.select(ble("56:00:00:00:00:0A", "Solo"))
        until { vm.familyHint.value?.verdict == FamilyVerdict.SINGLE }

        // Once the Gizmo signature exists, a second run returns nothing, so names a saved
        // signature already covers are not offered again.
        vm.startSignatureCandidates()
        until { !vm.candidates.value.running }
        assertTrue(vm.candidates.value.items.isEmpty())
    }

    /**
     * StubSignalApp is needed because openSignatures plants a past activation on its Apex server.
     */
    @Test
    @Config(application = StubSignalApp::class)
    fun candidatesFromTheSignaturesTabReadTheLog() {
        runBlocking { app.logs.append(listOf(ble("42:00:00:00:00:01", "Gizmo 1"), ble("46:00:00:00:00:02", "Gizmo_22")), 1_000L, null) }
        compose.openSignatures(app)
        compose.onNodeWithText("Candidates").performClick()
        // The "2 radios" row is the Gizmo candidate counting the two names logged just above.
        compose.waitUntil(10_000) { compose.onAllNodesWithText("2 radios", substring = true).fetchSemanticsNodes().isNotEmpty() }
    }
}
