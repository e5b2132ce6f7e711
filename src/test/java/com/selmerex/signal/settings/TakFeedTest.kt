package com.selmerex.signal.settings

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selmerex.signal.SignalApp
import com.selmerex.signal.domain.GpsSample
import com.selmerex.signal.domain.RadioKind
import com.selmerex.signal.domain.Sighting
import com.selmerex.signal.domain.TakTarget
import com.selmerex.signal.stubs.StubTakReceiver
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TakFeedTest {
    private val app = ApplicationProvider.getApplicationContext<SignalApp>()

    private fun await(what: String, cond: () -> Boolean) {
        repeat(250) { if (cond()) return; Thread.sleep(20) }
        throw AssertionError("timed out: $what")
    }

    /** One scan batch at [at] (s) with the phone at [fix], as the scan service hands it over. */
    private fun batch(at: Long, fix: GpsSample?, vararg heard: Sighting) {
        app.devices.onBatch(heard.toList(), at * 1000, app.config.fleets, 30, fix)
    }

    @Test
    fun sendsMarkersAndDropsToTheReceiverButNothingInPrivacyMode() = StubTakReceiver().use { tak ->
        runBlocking { app.config.update { it.copy(settings = it.settings.copy(takEnabled = true,
            takTarget = TakTarget.CUSTOM, takHost = "127.0.0.1", takPort = tak.port)) } }
        val van = Sighting("AA:BB:CC:00:11:22", "AA:BB:CC:00:11:22", RadioKind.BLE, name = "Van")
        batch(1, GpsSample(1, 52.1, 4.3), van.copy(rssi = -80))
        batch(2, GpsSample(2, 52.2, 4.4), van.copy(rssi = -50))
        batch(3, GpsSample(3, 52.3, 4.5), van.copy(rssi = -70))
        val uid = "selmerex-${van.key}"
        await("marker") { tak.markers(uid).any { "lat=\"52.2\" lon=\"4.4\"" in it } }
        // The pin sits at the loudest hear, labeled (here), never at a quieter later one.
        assertTrue(tak.markers(uid).last().contains("Van (here)"))
        assertTrue(tak.markers(uid).none { "lat=\"52.3\"" in it })
        assertTrue(app.tak.status.value.markers == 1 && app.tak.status.value.error == null)

        batch(60, null)
        await("drop") { tak.events.any { "t-x-d-d" in it && "<link uid=\"$uid\"" in it } }

        runBlocking { app.config.update { it.copy(settings = it.settings.copy(demoMode = true)) } }
        Thread.sleep(300)
        tak.events.clear()
        batch(61, GpsSample(61, 52.0, 4.0), van.copy(key = "other", mac = "other", rssi = -40))
        Thread.sleep(2_500)
        assertEquals(emptyList<String>(), tak.events)
        assertTrue(app.tak.status.value.paused)
    }
}
