/*
 * Exercises ConfigStore and the SignalViewModel calls that change configuration: seeding and
 * repair on load, filter state and its persistence, signature rules matching sightings, and the
 * online stock catalog overlay. Most checks write through the view model and wait with until for
 * the app's config to reflect the change. They then reload config.json from disk with a fresh
 * ConfigStore to show the change was saved. until is package-internal, so the other tests in this
 * package use it too.
 */
package com.selmerex.signal.config

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selmerex.signal.SignalApp
import com.selmerex.signal.data.CatalogRemote
import com.selmerex.signal.data.ConfigStore
import com.selmerex.signal.domain.DecodeSource
import com.selmerex.signal.domain.FilterState
import com.selmerex.signal.domain.Fleet
import com.selmerex.signal.domain.FleetDecode
import com.selmerex.signal.domain.MatchRule
import com.selmerex.signal.domain.RadioKind
import com.selmerex.signal.domain.RuleKind
import com.selmerex.signal.domain.Sighting
import com.selmerex.signal.domain.SignatureClass
import com.selmerex.signal.stubs.StubCatalogServer
import com.selmerex.signal.ui.SignalViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Waits up to 5 s for [cond], letting the main looper run; fails if it never holds. */
internal fun until(cond: () -> Boolean) {
    // The deadline is 5 000 ms; the loop stops as soon as cond holds or time runs out, and the
    // final assertTrue rechecks it, so a timeout fails the test instead of passing silently.
    val end = System.currentTimeMillis() + 5_000
    while (!cond() && System.currentTimeMillis() < end) {
        // Idling runs queued main-looper work, and the 10 ms sleep lets background coroutines
        // progress between checks.
        shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10)
    }
    assertTrue(cond())
}

@RunWith(AndroidJUnit4::class)
class ConfigTest {
    private val app = ApplicationProvider.getApplicationContext<SignalApp>()

    /**
     * A new ConfigStore over the same directory reads the file anew, so comparing its result with
     * the in-memory config shows what reached disk.
     */
    private fun reload(dir: File) = ConfigStore(dir).also { runBlocking { it.load() } }.config.value

    private val widget = Sighting(key = "k1", mac = "C0:FF:EE:00:00:01", kind = RadioKind.BLE, name = "Widget 42", rssi = -50)

    @Test
    fun loadSeedsMissingBrokenAndEmptyFilesAndPatchesOldBuiltIns() {
        val dir = File(app.filesDir, "cfg").apply { mkdirs() }
        // An empty directory yields seeded defaults and a freshly written config.json.
        val seeded = reload(dir)
        assertTrue(seeded.fleets.isNotEmpty() && seeded.presets.isNotEmpty())
        val file = File(dir, "config.json")
        assertTrue(file.exists())
        // A malformed file and a parseable one with no fleets both reload to exactly the seeded
        // config.
        for (text in listOf("{not json", """{"fleets":[]}""")) {
            file.writeText(text)
            assertEquals(seeded, reload(dir))
        }
        // An edited built-in comes back current; the user's signature and filter stay.
        val mine = Fleet("u1", "Mine", SignatureClass.CAMERA, listOf(MatchRule(RuleKind.NAME, "cam", enabled = false)))
        // The first built-in with its rules stripped plays an outdated built-in; mine carries a
        // disabled rule and the filter has rssiMin -70, and both must survive the patch.
        val old = seeded.copy(fleets = listOf(seeded.fleets[0].copy(rules = emptyList()), mine), filter = FilterState(rssiMin = -70))
        file.writeText(ConfigStore(dir).json.encodeToString(com.selmerex.signal.domain.PersistedConfig.serializer(), old))
        val patched = reload(dir)
        // The result is the current built-ins followed by the user's signature, so the stripped
        // built-in came back whole and the user's entry stays after it.
        assertEquals(seeded.fleets + mine, patched.fleets)
        assertEquals(-70, patched.filter.rssiMin)
        // Reloading again gives the same config, so the patched result is stable across restarts.
        assertEquals(patched, reload(dir))
    }

    @Test
    fun filterChangeHidesSightingAndSurvivesRestart() {
        val vm = SignalViewModel(app)
        val cam = Fleet("u-cam", "Cams", SignatureClass.CAMERA, listOf(MatchRule(RuleKind.OUI, "c0-ff-ee")))
        vm.saveFleet(cam)
        until { app.config.fleets.any { it.id == cam.id } }
        val quiet = widget.copy(key = "k2", mac = "11:22:33:44:55:66", rssi = -80)
        val devices = listOf(widget.copy(fleetIds = listOf(cam.id)), quiet)
        // k1 is the widget tagged with the cam fleet at -50 dBm; k2 is the untagged quiet radio at
        // -80 dBm.
        fun shown() = app.config.config.value.filter.apply(devices, app.config.fleets).map { it.key }
        assertEquals(listOf("k1", "k2"), shown())
        vm.updateFilter { it.copy(rssiMin = -60) }
        // rssiMin -60 drops k2 at -80 and keeps k1 at -50.
        until { shown() == listOf("k1") }
        // Show only cameras OR the signature: a hidden signature still hides it.
        vm.updateFilter { it.copy(rssiMin = -100, useClassFilter = true, classes = setOf(SignatureClass.CAMERA)) }
        until { shown() == listOf("k1") }
        // Excluding the cam signature hides k1 even though it is a camera, and k2 is not a camera,
        // so nothing shows.
        vm.updateFilter { it.copy(excludeSignatures = true, fleetIds = setOf(cam.id)) }
        until { shown().isEmpty() }
        // With the camera class excluded and signatures no longer excluded, k1 is hidden as a
        // camera through cam, while k2, which has no class, passes.
        vm.updateFilter { it.copy(excludeClasses = true, excludeSignatures = false) }
        until { shown() == listOf("k2") }
        // The filter read back from disk equals the in-memory one after the last update.
        assertEquals(app.config.config.value.filter, reload(app.filesDir).filter)
    }

    @Test
    fun signatureCreatedEditedAndDeletedMatchesSighting() {
        val vm = SignalViewModel(app)
        vm.beginNewFleet()
        val draft = vm.fleetDraft.value!!.copy(name = "Widgets", rules = listOf(MatchRule(RuleKind.NAME, "widget")), decode = FleetDecode(DecodeSource.UNSUPPORTED))
        vm.saveFleet(draft)
        until { app.config.fleets.lastOrNull()?.id == draft.id }
        assertTrue(app.config.fleets.last().matches(widget))
        // fleetName resolves an id to the signature's name; after the deletion below it returns
        // the id itself.
        assertEquals("Widgets", vm.fleetName(draft.id))
        // A rule switched off keeps the signature but no longer matches; other kinds of rule do.
        vm.saveFleet(draft.copy(rules = listOf(MatchRule(RuleKind.NAME, "widget", enabled = false))))
        // With its only rule disabled, the signature stays listed but matches nothing.
        until { !app.config.fleets.last().matches(widget) }
        // An OUI without a hex digit matches nothing, like a blank value.
        val rules = listOf(MatchRule(RuleKind.OUI, "C0FFEE"), MatchRule(RuleKind.MANUFACTURER, "0x004C"), MatchRule(RuleKind.SERVICE_UUID, "fd44"), MatchRule(RuleKind.OUI, "Jumpy"))
        val apple = widget.copy(mac = "00:00:00:00:00:01", manufacturerId = 0x4C)
        val tag = widget.copy(mac = "00:00:00:00:00:02", serviceUuids = listOf("0000FD44-0000-1000-8000-00805F9B34FB"))
        // Worked: the widget's MAC C0:FF:EE:00:00:01 matches the colon-free OUI C0FFEE; the widget
        // has no manufacturer id or service UUIDs, so rules 1 and 2 fail, and Jumpy fails as well.
        assertEquals(listOf(true, false, false, false), rules.map { it.matches(widget) })
        // The 0x004C rule matches manufacturerId 0x4C, and the short fd44 matches the full 128-bit
        // UUID containing FD44 in upper case.
        assertEquals(listOf(false, true, true), listOf(rules[0].matches(apple), rules[1].matches(apple), rules[2].matches(tag)))
        assertEquals(app.config.fleets, reload(app.filesDir).fleets)
        vm.deleteFleet(draft.id)
        until { app.config.fleets.none { it.id == draft.id } }
        assertEquals(draft.id, vm.fleetName(draft.id))
    }

    @Test
    fun stockCatalogOverlaysOnlineOnly() {
        // The first entry is new; the second reuses the id u1 with a different name and no kind.
        val stock = """[{"id":"stock-widget","name":"Widget","kind":"AUDIO","rules":[{"kind":"NAME","value":"widget"}]},
            {"id":"u1","name":"Mine, stock","rules":[{"kind":"OUI","value":"C0:FF:EE"}]}]"""
        StubCatalogServer(stock).use { server ->
            CatalogRemote.url = server.url
            val vm = SignalViewModel(app)
            // Online lookup is switched off first, so the first overlay must make no request,
            // which the empty user-agent list shows.
            runBlocking { app.config.update { it.copy(fleets = it.fleets + Fleet("u1", "Mine"), settings = it.settings.copy(onlineLookup = false)) } }
            val before = app.config.fleets.size
            vm.overlayStockCatalog()
            assertTrue(server.userAgents.isEmpty())
            vm.updateSettings { it.copy(onlineLookup = true) }
            until { app.config.settings.onlineLookup }
            vm.overlayStockCatalog()
            until { vm.catalogStatus.value?.startsWith("Catalog applied") == true }
            // Exactly one request was made, and it carried the app's user agent.
            assertEquals(listOf("SELMEREX Signal/1.0.18"), server.userAgents)
            // Only stock-widget adds a fleet; the stock entry replaces u1 rather than adding a
            // second one, as fleetName shows.
            assertEquals(before + 1, app.config.fleets.size)
            assertEquals("Mine, stock", vm.fleetName("u1"))
            assertTrue(app.config.fleets.first { it.id == "stock-widget" }.matches(widget))
            assertEquals(app.config.fleets, reload(app.filesDir).fleets)
            // A body that is not a catalog reports failure and leaves the existing fleets in
            // place.
            server.catalog = "not a catalog"
            vm.overlayStockCatalog()
            until { vm.catalogStatus.value?.startsWith("Catalog failed") == true }
            assertFalse(app.config.fleets.isEmpty())
        }
    }
}
