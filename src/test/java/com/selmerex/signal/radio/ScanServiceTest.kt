/*
 * Runs the scan service and its helpers under Robolectric, with radios fed into the Bluetooth,
 * Wi-Fi and location shadows. It checks what reaches the device registry, the log, Protection and
 * the foreground notification. The main test advances the main looper by one batch interval at a
 * time, so a fix set just before an advance is the one that batch sees. It ends by destroying the
 * service and checking that scan callbacks and location listeners are gone. Other tests cover the
 * start from the activity once the disclaimer is accepted, the registry's decay of unheard radios,
 * and reading the connected network.
 */
package com.selmerex.signal.radio

import android.location.Location
import android.location.LocationManager
import android.net.wifi.WifiManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selmerex.signal.MainActivity
import com.selmerex.signal.R
import com.selmerex.signal.SignalApp
import com.selmerex.signal.apex.PastActivation
import com.selmerex.signal.stubs.StubSignalApp
import com.selmerex.signal.ui.SignalViewModel
import androidx.lifecycle.ViewModelProvider
import com.selmerex.signal.data.readRadios
import com.selmerex.signal.domain.RadioKind
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowWifiInfo
import java.time.Duration

@RunWith(AndroidJUnit4::class)
@Config(application = StubSignalApp::class)
class ScanServiceTest {
    private val app = ApplicationProvider.getApplicationContext<SignalApp>()

    /**
     * Polls up to 300 times at 10 ms, about 3 s, for work that finishes off the test thread; the
     * last assert turns a timeout into a failure.
     */
    private fun waitUntil(ok: () -> Boolean) {
        repeat(300) { if (ok()) return; Thread.sleep(10) }
        assertTrue(ok())
    }

    @Test
    fun runningServiceHearsRadiosIntoRegistryAndLogThenStops() {
        RadioFeed.grantAndEnable(app)
        runBlocking { app.config.update { it.copy(settings = it.settings.copy(tagLocation = true)) } }
        // An Apple Find My tag (company 0x004C, service FD44) and an Apple access point.
        RadioFeed.feedBle(app, RadioFeed.ble(app, "4A:11:22:33:44:55", -58, RadioFeed.adv("Tag, \"one\"", 0x004C, byteArrayOf(0x12, 0x19, 0x10, 0x00), 0xFD44)))
        // A frequency of 5180 MHz is 5 GHz channel (5180 - 5000) / 5 = 36, which the access
        // point's channel must show.
        RadioFeed.feedWifi(app, RadioFeed.wifi("ac:bc:32:01:02:03", "Home", -47, 5180))

        val controller = Robolectric.buildService(ScanService::class.java).create().startCommand(0, 1)
        val n = shadowOf(controller.get()).lastForegroundNotification
        assertEquals(R.drawable.ic_stat_signal, n.smallIcon.resId)

        // Both radios are in the registry right after startCommand, before any looper advance.
        val devices = app.devices.devices.value.associateBy { it.kind }
        val tag = devices.getValue(RadioKind.BLE)
        assertEquals("Tag, \"one\"", tag.name)
        assertEquals(0x004C, tag.manufacturerId)
        assertEquals("12191000", tag.manufacturerDataHex)
        assertEquals(listOf("FD44"), tag.serviceUuids)
        assertTrue(tag.randomized)
        assertEquals(listOf("builtin-apple-findmy"), tag.fleetIds)
        val ap = devices.getValue(RadioKind.WIFI)
        // The lower-case BSSID comes back upper-cased.
        assertEquals("AC:BC:32:01:02:03", ap.mac)
        assertEquals("Apple", ap.vendor)
        assertEquals(36, ap.channel)
        assertEquals(1, app.devices.stats.value.bleNow)
        assertEquals(1, app.devices.stats.value.namedNow)

        // A fix older than 30 s is not used.
        val location = shadowOf(app.getSystemService(LocationManager::class.java))
        // 31 s old is past the 30 s limit, so one batch interval later the access point still has
        // no GPS trail.
        location.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 46.0; longitude = 9.2; time = System.currentTimeMillis() - 31_000 })
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ScanService.BATCH_MS))
        assertTrue(app.devices.devices.value.first { it.kind == RadioKind.WIFI }.gpsTrail.isEmpty())

        // With a fix (20 s old), a further batch adds to the RSSI history and the GPS trail, stamped with the batch's time.
        // (Its elapsed-realtime stamp clears the shadow's minimum time between fixes.)
        location.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 45.5; longitude = 9.2; time = System.currentTimeMillis() - 20_000; elapsedRealtimeNanos = 11_000_000_000L
        })
        RadioFeed.feedBle(app, RadioFeed.ble(app, "4A:11:22:33:44:55", -70, RadioFeed.adv("Tag, \"one\"")))
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ScanService.BATCH_MS))
        val again = app.devices.devices.value.first { it.kind == RadioKind.BLE }
        // The history keeps both readings in order, and the minimum and maximum follow from them.
        assertEquals(listOf(-58, -70), again.rssiHistory.map { it.rssi })
        assertEquals(-70 to -58, again.rssiMin to again.rssiMax)
        assertEquals(listOf(45.5 to -70), again.gpsTrail.map { it.lat to it.rssi })
        assertEquals(again.lastSeen, again.gpsTrail.single().at)

        // Log rows are written off the test thread; this waits for at least four rows, one per
        // radio per batch heard so far.
        waitUntil { app.logs.lines >= 4 }
        val radios = runBlocking { app.logs.readRadios { _, _ -> } }.associateBy { it.mac }
        assertEquals(2, radios.getValue("4A:11:22:33:44:55").rows)
        assertEquals(45.5, radios.getValue("4A:11:22:33:44:55").lat!!, 0.0)
        assertEquals("Home", radios.getValue("AC:BC:32:01:02:03").name)

        // Destroying the service must unregister its BLE scan callbacks and its location
        // listeners.
        controller.destroy()
        val scanner = app.getSystemService(android.bluetooth.BluetoothManager::class.java).adapter.bluetoothLeScanner
        assertTrue(shadowOf(scanner).scanCallbacks.isEmpty())
        assertTrue(shadowOf(app.getSystemService(LocationManager::class.java)).getLocationUpdateListeners().isEmpty())
    }

    @Test
    fun batchesReachProtectionWhileItIsOn() {
        val server = (app as StubSignalApp).apexServer
        try {
            runBlocking { app.config.update { it.copy(settings = it.settings.copy(tagLocation = true)) } }
            PastActivation.plant(app, localPro = true)
            waitUntil { app.pro.enabled.value }
            RadioFeed.grantAndEnable(app)
            RadioFeed.feedBle(app, RadioFeed.ble(app, "00:25:DF:01:02:03", -60, RadioFeed.adv("Body cam", 0x004C, byteArrayOf(1, 2, 3, 4, 5))))
            val controller = Robolectric.buildService(ScanService::class.java).create().startCommand(0, 1)
            // One BLE advertisement should give exactly one Protection fingerprint once the
            // service hands its batch on.
            waitUntil { app.proStore.fingerprintCount() == 1 }
            controller.destroy()
        } finally {
            server.stop()
        }
    }

    @Test
    fun appStartsTheScanOncePastThePermissionsGate() {
        RadioFeed.grantAndEnable(app)
        // setup takes the activity to resumed; accepting the disclaimer passes the gate, and
        // idling the main looper lets the service start go out.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ViewModelProvider(activity)[SignalViewModel::class.java].acceptDisclaimer()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(ScanService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun goneAfterTheDecayAndBackWhenHeardAgain() {
        val s = com.selmerex.signal.domain.Sighting("AA:BB:CC:00:00:01", "AA:BB:CC:00:00:01", RadioKind.BLE, rssi = -60)
        // Heard at 1_000 with a 30 s decay.
        app.devices.onBatch(listOf(s), 1_000L, emptyList(), decaySec = 30)
        // At 30_999 only 29_999 ms have passed, so the radio is not gone yet.
        app.devices.onBatch(emptyList(), 30_999L, emptyList(), decaySec = 30)
        assertFalse(app.devices.devices.value.single().gone)
        // At 31_000 exactly 30 s have passed, and the radio counts as gone.
        app.devices.onBatch(emptyList(), 31_000L, emptyList(), decaySec = 30)
        assertTrue(app.devices.devices.value.single().gone)
        assertEquals(0, app.devices.stats.value.bleNow)
        // Heard again at 40_000 it comes back, keeping the firstSeen of its first hear.
        app.devices.onBatch(listOf(s), 40_000L, emptyList(), decaySec = 30)
        val back = app.devices.devices.value.single()
        assertFalse(back.gone)
        assertEquals(1_000L, back.firstSeen)
    }

    @Test
    fun connectedWifiReadsTheConnectedNetwork() {
        RadioFeed.grantAndEnable(app)
        // The SSID carries quotes as the platform reports it; read strips them and upper-cases the
        // BSSID.
        val info = ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID("\"Office\""); shadowOf(it).setBSSID("f0:18:98:aa:bb:cc") }
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
        val net = ConnectedWifi.read(app, emptySet())!!
        assertEquals("Office" to "F0:18:98:AA:BB:CC", net.ssid to net.bssid)
        // Apple's prefix (oui.csv) makes it a phone maker's network: a travel hotspot.
        assertEquals("Travelling — Office", net.label)
    }
}
