package com.selmerex.signal.settings

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selmerex.signal.SignalApp
import com.selmerex.signal.domain.GpsSample
import com.selmerex.signal.domain.RadioKind
import com.selmerex.signal.domain.Sighting
import com.selmerex.signal.domain.TakTarget
import com.selmerex.signal.stubs.StubTakReceiver
import kotlinx.coroutines.flow.MutableStateFlow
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

    @Suppress("UNCHECKED_CAST")
    private fun feed(vararg s: Sighting) {
        // The scan service's way in to the registry; the test sets the same flow.
        val f = app.devices.javaClass.getDeclaredField("_devices").apply { isAccessible = true }
        (f.get(app.devices) as MutableStateFlow<List<Sighting>>).value = s.toList()
    }

    @Test
    fun sendsMarkersAndDropsToTheReceiverButNothingInPrivacyMode() = StubTakReceiver().use { tak ->
        runBlocking { app.config.update { it.copy(settings = it.settings.copy(takEnabled = true,
            takTarget = TakTarget.CUSTOM, takHost = "127.0.0.1", takPort = tak.port)) } }
        val van = Sighting("AA:BB:CC:00:11:22", "AA:BB:CC:00:11:22", RadioKind.BLE, name = "Van", rssi = -50,
            fleetIds = listOf(app.config.fleets[0].id),
            gpsTrail = listOf(GpsSample(1, 52.1, 4.3, -80), GpsSample(2, 52.2, 4.4, -50), GpsSample(3, 52.3, 4.5, -70)))
        feed(van)
        await("marker") { tak.markers("selmerex-${van.key}").isNotEmpty() }
        val marker = tak.markers("selmerex-${van.key}")[0]
        // The pin sits at the loudest hear, labeled (here), with the signature in the remarks.
        assertTrue(marker, "lat=\"52.2\" lon=\"4.4\"" in marker && "Van (here)" in marker && app.config.fleets[0].name in marker)
        assertTrue(app.tak.status.value.markers == 1 && app.tak.status.value.error == null)

        feed(van.copy(gone = true))
        await("drop") { tak.events.any { "t-x-d-d" in it && "<link uid=\"selmerex-${van.key}\"" in it } }

        runBlocking { app.config.update { it.copy(settings = it.settings.copy(demoMode = true)) } }
        Thread.sleep(300)
        tak.events.clear()
        feed(van.copy(key = "other", mac = "other"))
        Thread.sleep(2_500)
        assertEquals(emptyList<String>(), tak.events)
        assertTrue(app.tak.status.value.paused)
    }
}
