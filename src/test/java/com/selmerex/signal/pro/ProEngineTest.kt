/*
 * Drives the Protection engine through the stub application and its stub server. Robolectric's
 * Wi-Fi shadow supplies the connection info, so each batch lands at the place named by that SSID.
 * One test checks the tier rule on its own. The other walks one BLE tag through places in time
 * order: learning a regular, a cross-place incident with its notification, upload and outbox mark,
 * then acknowledge, false alarm, mine, naming home and delete-all. Every engine call is followed
 * by flush before anything is asserted, and the after-hook stops sync and the server.
 */
package com.selmerex.signal.pro

import android.app.NotificationManager
import android.content.Context
import android.net.wifi.WifiManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selmerex.signal.SignalApp
import com.selmerex.signal.apex.activateAndEnable
import com.selmerex.signal.apex.await
import com.selmerex.signal.domain.RadioKind
import com.selmerex.signal.domain.Sighting
import com.selmerex.signal.stubs.StubApexServer
import com.selmerex.signal.stubs.StubSignalApp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(AndroidJUnit4::class)
@Config(application = StubSignalApp::class)
class ProEngineTest {
    private val app = ApplicationProvider.getApplicationContext<SignalApp>()
    private val server = (app as StubSignalApp).apexServer
    /**
     * Five hours back, so even the largest offset used (t0 + 9_600_000, about 2 h 40 min) still
     * lies in the past.
     */
    private val t0 = System.currentTimeMillis() - 5 * 3_600_000L
    private val tag = Sighting(
        key = "C0:FF:EE:00:00:01", mac = "C0:FF:EE:00:00:01", kind = RadioKind.BLE, rssi = -55,
        manufacturerId = 76, manufacturerDataHex = "0215abcdef12", serviceUuids = listOf("feaa"),
    )
    /**
     * Two access points, heard only in the first batch.
     */
    private val aps = listOf("02:00:00:00:00:0A", "02:00:00:00:00:0B").map {
        Sighting(key = it, mac = it, kind = RadioKind.WIFI, rssi = -60)
    }

    @After fun stop() { app.apexSync.stop(); server.stop() }

    /** Connects the phone to [ssid] and delivers one scan batch heard at [at]. */
    private fun batch(ssid: String, at: Long, vararg seen: Sighting) {
        // Only the SSID differs between places; every batch reports the same BSSID.
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID(ssid)
        shadowOf(info).setBSSID("02:00:00:00:00:0A")
        shadowOf(app.getSystemService(Context.WIFI_SERVICE) as WifiManager).setConnectionInfo(info)
        // Each batch is flushed, so the store and the state flows are settled when the caller
        // asserts.
        app.pro.onScanBatch(seen.toList(), emptyList(), at)
        runBlocking { app.pro.flush() }
    }

    @Test
    fun scoringTiersCapByStrengthAndMode() {
        // Score alone is not enough: 85 reaches DANGER at S4 cross-place, yet 95 stops at CAUTION
        // under S3 or LIVE mode, 70 at S2 gives NOTE, and S0 keeps even 90 at OBSERVE.
        assertEquals(IncidentTier.DANGER, IncidentEngine.tier(85, IdentityStrength.S4, DetectionMode.CROSS_PLACE))
        assertEquals(IncidentTier.CAUTION, IncidentEngine.tier(95, IdentityStrength.S3, DetectionMode.CROSS_PLACE))
        assertEquals(IncidentTier.CAUTION, IncidentEngine.tier(95, IdentityStrength.S4, DetectionMode.LIVE))
        assertEquals(IncidentTier.NOTE, IncidentEngine.tier(70, IdentityStrength.S2, DetectionMode.CROSS_PLACE))
        assertEquals(IncidentTier.OBSERVE, IncidentEngine.tier(90, IdentityStrength.S0, DetectionMode.CROSS_PLACE))
    }

    @Test
    fun followAcrossPlacesRaisesUploadsAndResolvesThenDeleteAll() {
        activateAndEnable(app)
        // Arrive and leave two places with the tag around: leaving a learned place makes it a regular there.
        batch("Cafe", t0, tag, *aps.toTypedArray())
        assertEquals("Cafe", app.pro.status.value.currentPlaceLabel)
        batch("Office", t0 + 3_600_000, tag)
        // After two places, the tag is the only fingerprint, and its hash is what the incident
        // must carry.
        val hash = app.proStore.fingerprints(10).single().hash
        assertEquals(listOf("Cafe"), app.proStore.regulars().map { app.proStore.placeLabel(it.placeId) })
        assertTrue(app.pro.incidents.value.isEmpty())

        // Third place: arrive, then the tag shows up 40 minutes later → a cross-place incident.
        batch("Gym", t0 + 7_200_000)
        batch("Gym", t0 + 7_200_000 + 40 * 60_000, tag)
        val incident = app.pro.incidents.value.single()
        assertEquals(DetectionMode.CROSS_PLACE to hash, incident.mode to incident.fingerprintHash)
        assertTrue(incident.tier >= IncidentTier.CAUTION)
        // The first sighting here is read back as a number, not as the lower bound given.
        val gym = app.pro.status.value.currentPlaceKey!!
        // t0 + 7_200_000 + 2_400_000 = t0 + 9_600_000, which is the stored first sighting and not
        // the bound passed in.
        assertEquals(t0 + 9_600_000, app.proStore.firstSeenAt(hash, gym, t0 + 7_200_000))
        // Notification, upload and outbox mark happen off the test thread, so each is awaited by
        // condition.
        await("notification") {
            shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isNotEmpty()
        }
        await("upload") { server.incidents.any { it.localId == incident.id } }
        await("outbox") { app.proStore.outboxRow(incident.id)?.uploaded == true }

        // Lifecycle: acknowledged, then a false alarm quiet for a week, then mine.
        app.pro.acknowledge(incident.id); runBlocking { app.pro.flush() }
        assertEquals(IncidentStatus.ACKNOWLEDGED, app.pro.incidents.value.single().status)
        app.pro.markFalseAlarm(incident.id); runBlocking { app.pro.flush() }
        assertNotNull(app.pro.incidents.value.single().suppressedUntil)
        // While the false alarm is suppressed, hearing the tag at yet another place adds no second
        // incident.
        batch("Library", t0 + 9_000_000, tag)
        assertEquals(1, app.pro.incidents.value.size)
        app.pro.markMine(incident.id); runBlocking { app.pro.flush() }
        assertEquals(IncidentStatus.MINE, app.pro.incidents.value.single().status)
        assertTrue(runBlocking { app.pro.fingerprints() }.single().owned)

        // Named home (declared), the place stays declared on the next batch on its network.
        val library = app.pro.status.value.currentPlaceKey!!
        // The key is taken before naming, so the same place is looked up afterwards.
        app.pro.nameCurrentPlace("Library", isHome = true); runBlocking { app.pro.flush() }
        batch("Library", t0 + 9_050_000, tag)
        assertEquals(PlaceKind.DECLARED, app.proStore.placeState(library)?.first)

        // Offline, then delete all: nothing left, Wi-Fi signatures included, Protection off.
        app.pro.onScanBatch(emptyList(), emptyList(), t0 + 9_100_000)
        app.pro.deleteAll(); runBlocking { app.pro.flush() }
        assertTrue(app.pro.incidents.value.isEmpty() && app.proStore.placeSignatures().isEmpty())
        assertTrue(runBlocking { app.pro.fingerprints() }.isEmpty())
        assertFalse(app.pro.enabled.value)
    }
}
