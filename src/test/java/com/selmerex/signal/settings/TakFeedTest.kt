/*
 * Checks the TAK output end to end against a StubTakReceiver. Sightings fed through
 * app.devices.onBatch, or raw BLE adverts fed through RadioFeed and ScanService, must come out as
 * marker and drop events with the expected uid and position. Each test first points the settings
 * at the receiver's local port with takTarget CUSTOM. The first test covers where a pin is placed,
 * the drop after silence and sending nothing in demo mode. The second covers Remote ID adverts
 * with no phone fix, where pins sit on the aircraft and pilot positions and stay keyed to the UAS
 * ID when the MAC changes.
 */
package com.selmerex.signal.settings

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selmerex.signal.SignalApp
import com.selmerex.signal.domain.GpsSample
import com.selmerex.signal.domain.RadioKind
import com.selmerex.signal.domain.Sighting
import com.selmerex.signal.domain.TakTarget
import com.selmerex.signal.radio.RadioFeed
import com.selmerex.signal.radio.ScanService
import com.selmerex.signal.stubs.StubTakReceiver
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration

@RunWith(AndroidJUnit4::class)
class TakFeedTest {
    private val app = ApplicationProvider.getApplicationContext<SignalApp>()

    /**
     * Does not idle the main looper: it only polls the receiver's events, 250 times 20 ms apart.
     */
    private fun await(what: String, cond: () -> Boolean) {
        repeat(250) { if (cond()) return; Thread.sleep(20) }
        throw AssertionError("timed out: $what")
    }

    /** One scan batch at [at] (s) with the phone at [fix], as the scan service hands it over. */
    private fun batch(at: Long, fix: GpsSample?, vararg heard: Sighting) {
        // at is multiplied by 1000, so batch times are whole seconds in milliseconds. The 30 is
        // the decaySec argument named in ArrivalsTest.
        app.devices.onBatch(heard.toList(), at * 1000, app.config.fleets, 30, fix)
    }

    @Test
    fun sendsMarkersAndDropsToTheReceiverButNothingInPrivacyMode() = StubTakReceiver().use { tak ->
        runBlocking { app.config.update { it.copy(settings = it.settings.copy(takEnabled = true,
            takTarget = TakTarget.CUSTOM, takHost = "127.0.0.1", takPort = tak.port)) } }
        val van = Sighting("AA:BB:CC:00:11:22", "AA:BB:CC:00:11:22", RadioKind.BLE, name = "Van")
        // Three hears at 1, 2 and 3 s with rssi -80, -50 and -70 while the fix moves; the loudest,
        // -50, is heard at 52.2, 4.4.
        batch(1, GpsSample(1, 52.1, 4.3), van.copy(rssi = -80))
        batch(2, GpsSample(2, 52.2, 4.4), van.copy(rssi = -50))
        batch(3, GpsSample(3, 52.3, 4.5), van.copy(rssi = -70))
        val uid = "selmerex-${van.key}"
        await("marker") { tak.markers(uid).any { "lat=\"52.2\" lon=\"4.4\"" in it } }
        // The pin sits at the loudest hear, labeled (here), never at a quieter later one.
        assertTrue(tak.markers(uid).last().contains("Van (here)"))
        assertTrue(tak.markers(uid).none { "lat=\"52.3\"" in it })
        // Status must count exactly one marker with no error.
        await("status") { app.tak.status.value.markers == 1 && app.tak.status.value.error == null }

        // An empty batch at 60 s with no fix; the van was last heard at 3 s, so a t-x-d-d event
        // linking to its uid must follow.
        batch(60, null)
        await("drop") { tak.events.any { "t-x-d-d" in it && "<link uid=\"$uid\"" in it } }

        runBlocking { app.config.update { it.copy(settings = it.settings.copy(demoMode = true)) } }
        // The 300 ms pause lets the demoMode change apply before the events list is cleared.
        Thread.sleep(300)
        tak.events.clear()
        // A new, louder radio with a fix; after 2.5 s the receiver must still have nothing, and
        // status must report paused.
        batch(61, GpsSample(61, 52.0, 4.0), van.copy(key = "other", mac = "other", rssi = -40))
        Thread.sleep(2_500)
        assertEquals(emptyList<String>(), tak.events)
        assertTrue(app.tak.status.value.paused)
    }

    /** A Remote ID advert from [mac]: service data FFFA, app code 0x0D, counter, a 25-byte message of [type] with [field] at [at]. */
    private fun rid(mac: String, type: Int, at: Int, field: ByteArray) = RadioFeed.ble(app, mac, -60,
        byteArrayOf(30, 0x16, 0xFA.toByte(), 0xFF.toByte(), 0x0D, 0) + ByteArray(25).also { it[0] = (type shl 4 or 2).toByte(); field.copyInto(it, at) })

    /**
     * Packs lat and then lon as two little-endian 32-bit ints, 8 bytes, to be copied into a
     * message at an offset.
     */
    private fun latLon(lat: Int, lon: Int) = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(lat).putInt(lon).array()

    @Test
    fun remoteIdPinsSitOnTheAircraftAndPilotUnderOneUasIdWithoutAFix() = StubTakReceiver().use { tak ->
        runBlocking { app.config.update { it.copy(settings = it.settings.copy(takEnabled = true,
            takTarget = TakTarget.CUSTOM, takHost = "127.0.0.1", takPort = tak.port)) } }
        // Permissions and radio state are set before any adverts are fed.
        RadioFeed.grantAndEnable(app)
        val uasId = "1581F5FKD229400000AB".toByteArray()
        // Basic ID, Location and System from one MAC in one batch; no phone fix at all.
        RadioFeed.feedBle(app, rid("4A:00:00:00:00:01", 0, 2, uasId), rid("4A:00:00:00:00:01", 1, 5, latLon(521000000, 43000000)),
            rid("4A:00:00:00:00:01", 4, 2, latLon(520000000, 42000000)))
        // ScanService is built and started only after the adverts are fed, and the test then waits
        // for the pins.
        Robolectric.buildService(ScanService::class.java).create().startCommand(0, 1)
        // The uid is built from the UAS ID, not the MAC, and the pilot pin uses the same uid with
        // a -pilot suffix.
        val uid = "selmerex-rid-1581F5FKD229400000AB"
        await("aircraft") { tak.markers(uid).any { "lat=\"52.1\" lon=\"4.3\"" in it && "(Remote ID)" in it } }
        await("pilot") { tak.markers("$uid-pilot").any { "lat=\"52.0\" lon=\"4.2\"" in it } }
        // The MAC rotates: the same UAS ID keeps one marker, which moves.
        RadioFeed.feedBle(app, rid("4A:00:00:00:00:02", 0, 2, uasId), rid("4A:00:00:00:00:02", 1, 5, latLon(522000000, 44000000)))
        // Advances the main looper by one BATCH_MS so a further scan batch with the new adverts
        // can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ScanService.BATCH_MS))
        await("moved") { tak.markers(uid).any { "lat=\"52.2\" lon=\"4.4\"" in it } }
        // No event may carry a uid built from either MAC.
        assertTrue(tak.events.none { "selmerex-4A:00" in it })
    }
}
