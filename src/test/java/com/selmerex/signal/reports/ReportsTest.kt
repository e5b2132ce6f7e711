/*
 * Exercises reports and exports through SignalViewModel against the real application's registry
 * and log. A FileProvider backs the shared files, a PDF shadow stands in for rendering, and a
 * local tile server supplies map tiles. Data enters through hear, which mirrors one scan batch.
 * Each export is started and then awaited by idling the main looper until the view model's export
 * state is no longer active. The result is then read from a registered output stream (save) or
 * from the file behind the last share intent. Tests cover every log export kind, sits with their
 * exports and comparison, the AI texts in privacy mode, debrief tiles, and tile drawing in the
 * path view.
 */
package com.selmerex.signal.reports

import android.content.Intent
import android.content.pm.ProviderInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runAndroidComposeUiTest
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selmerex.signal.SignalApp
import com.selmerex.signal.data.PathTiles
import com.selmerex.signal.domain.GpsSample
import com.selmerex.signal.domain.LogExportKind
import com.selmerex.signal.domain.LogExportRadios
import com.selmerex.signal.domain.LogReplay
import com.selmerex.signal.domain.RadioKind
import com.selmerex.signal.domain.Sighting
import com.selmerex.signal.stubs.StubPdfDocument
import com.selmerex.signal.stubs.StubTileServer
import com.selmerex.signal.ui.SignalViewModel
import com.selmerex.signal.ui.screen.ReportsScreen
import java.io.ByteArrayOutputStream
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [StubPdfDocument::class])
class ReportsTest {
    private val app = ApplicationProvider.getApplicationContext<SignalApp>()
    /**
     * The SSID contains a comma, so every text format has to quote or escape it.
     */
    private val wifi = Sighting("AA:BB:CC:00:00:01", "AA:BB:CC:00:00:01", RadioKind.WIFI, name = "Cafe, Guest", rssi = -60, channel = 6)
    private val tag = Sighting("11:22:33:44:55:66", "11:22:33:44:55:66", RadioKind.BLE, rssi = -50)
    private val phone = Sighting("22:22:22:22:22:22", "22:22:22:22:22:22", RadioKind.BLE, rssi = -70)

    init {
        // Registers the FileProvider under this authority so the URIs in share intents open as
        // readable streams.
        Robolectric.buildContentProvider(FileProvider::class.java)
            .create(ProviderInfo().apply { authority = "com.selmerex.signal.files"; grantUriPermissions = true })
    }

    /** What the scan service does with one batch: registers it, then logs it with the fix. */
    private fun hear(at: Long, lat: Double, vararg heard: Sighting) {
        val fix = GpsSample(at, lat, 13.4)
        // A 3600 s decay keeps earlier radios present; the sightings the registry returns are what
        // gets logged with the same fix.
        val seen = app.devices.onBatch(heard.toList(), at, app.config.fleets, 3600, fix)
        runBlocking { app.logs.append(seen, at, fix) }
    }

    private fun await(vm: SignalViewModel) {
        // Up to 1000 rounds of 10 ms; fails if the export state never goes inactive.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (!vm.export.value.active) return
            Thread.sleep(10)
        }
        fail("export still running")
    }

    /** Runs [start] with a document URI as the save dialog gives it; returns what was written there. */
    private fun saved(vm: SignalViewModel, start: (Uri) -> Unit): List<String> {
        // A fresh URI per call, so streams registered earlier are never written to again.
        val uri = Uri.parse("content://picked/doc${System.nanoTime()}")
        val out = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(uri, out)
        start(uri)
        await(vm)
        // Blank lines are dropped, so a trailing newline does not count as a row.
        return out.toString(Charsets.UTF_8).lines().filter { it.isNotBlank() }
    }

    /** The intent handed to the share sheet last, and the text of the file it shares. */
    private fun shared(vm: SignalViewModel, start: () -> Unit): Pair<Intent, ByteArray?> {
        start()
        await(vm)
        // The view model starts a chooser whose EXTRA_INTENT holds the actual send intent with the
        // stream URI.
        val chooser = shadowOf(app).nextStartedActivity
        @Suppress("DEPRECATION") val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION") val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
        // Left open: closing a provider's stream fails on this JDK (Robolectric's fd reflection).
        return send to uri?.let { app.contentResolver.openInputStream(it)!!.readBytes() }
    }

    /**
     * Joins the lines back into one XML text and counts the elements with the given tag.
     */
    private fun xmlCount(lines: List<String>, tag: String) = DocumentBuilderFactory.newInstance()
        .newDocumentBuilder().parse(lines.joinToString("\n").byteInputStream()).getElementsByTagName(tag).length

    /**
     * Counts page objects in the raw PDF; \b stops the pattern from matching /Pages.
     */
    private fun pdfPages(pdf: ByteArray) = Regex("/Type\\s*/Page\\b").findAll(pdf.toString(Charsets.ISO_8859_1)).count()

    @Test
    fun logExportsInEveryKind() {
        // Ten minutes ago, so both hears lie in the recent past.
        val t0 = System.currentTimeMillis() - 600_000L
        hear(t0, 52.5, wifi, tag)
        hear(t0 + 60_000L, 52.501, wifi)
        val vm = SignalViewModel(app)

        val csv = saved(vm) { vm.saveExportTo(it) }
        assertEquals(LogReplay.CSV_HEADER, csv[0])
        // Three rows: the Wi-Fi radio and the tag from the first hear, then the Wi-Fi radio again.
        // The tag has no name, so its field is empty.
        assertEquals(listOf("Cafe, Guest", "", "Cafe, Guest"), csv.drop(1).map { LogReplay.parse(it, false)!!.name })
        vm.setLogExportKind(LogExportKind.LOG_JSONL)
        val jsonl = saved(vm) { vm.saveExportTo(it) }
        // JSONL has no header, so the same three rows make three lines, with the tag second.
        assertEquals(3, jsonl.size)
        assertEquals(tag.mac, Json.parseToJsonElement(jsonl[1]).jsonObject["mac"]!!.jsonPrimitive.content)
        vm.setLogExportKind(LogExportKind.GPX)
        // All radios give two waypoints, one per radio; BLE only leaves the tag's one.
        assertEquals(2, xmlCount(saved(vm) { vm.saveExportTo(it) }, "wpt"))
        vm.setLogExportRadios(LogExportRadios.BLE)
        assertEquals(1, xmlCount(saved(vm) { vm.saveExportTo(it) }, "wpt"))
        vm.setLogExportRadios(LogExportRadios.ALL)
        vm.setLogExportKind(LogExportKind.KML)
        assertEquals(2, xmlCount(saved(vm) { vm.saveExportTo(it) }, "Placemark"))
        vm.setLogExportKind(LogExportKind.WIGLE)
        val wigle = saved(vm) { vm.saveExportTo(it) }
        assertTrue(wigle[0].startsWith("WigleWifi-1.4,"))
        assertTrue(wigle[1].startsWith("MAC,SSID,AuthMode,FirstSeen,Channel,RSSI,CurrentLatitude"))
        // The best hear of the Wi-Fi radio is its first (-60 at 52.5); its SSID holds a comma, so it is quoted.
        assertEquals(listOf("AA:BB:CC:00:00:01", "\"Cafe, Guest\""), wigle[2].split(",").take(2).let { listOf(it[0], it[1] + "," + wigle[2].split(",")[2]) })
        // The Channel column (the sixth field once the quoted comma splits the SSID) carries the scan's channel.
        assertEquals("6", wigle[2].split(",")[5])

        for (kind in listOf(LogExportKind.LOG_CSV, LogExportKind.KML)) {
            vm.setLogExportKind(kind)
            // Sharing goes through the same export path; the intent's type must match the kind's
            // MIME type.
            val (send, body) = shared(vm) { vm.shareExport() }
            assertEquals(kind.mime, send.type)
            assertTrue(String(body!!).startsWith(if (kind == LogExportKind.KML) "<?xml" else LogReplay.CSV_HEADER))
        }
        assertEquals("Log export ready to share.", vm.export.value.notice)
        vm.consumeExportNotice()
        // Consuming the notice clears it.
        assertEquals(null, vm.export.value.notice)

        // Reset / clear log empties the log: the figures read empty and an export right after holds no radios.
        vm.clearLog()
        // Clearing is awaited through the same active flag as an export.
        await(vm)
        assertEquals(0L to 0L, app.logs.lines to vm.logBytes())
        vm.setLogExportKind(LogExportKind.LOG_CSV)
        // Only the header is left.
        assertEquals(listOf(LogReplay.CSV_HEADER), saved(vm) { vm.saveExportTo(it) })
    }

    @Test
    fun sitsExportCompareAndDebrief() {
        val vm = SignalViewModel(app)
        val server = StubTileServer().start()
        // Points the map tiles at the local server so its requests can be counted.
        app.getSharedPreferences(PathTiles.MAP_SETTINGS, 0).edit().putString(PathTiles.KEY_TILE_URL, server.urlTemplate).commit()
        // Hears fall inside each sit's window: after its start, a few ms before its end.
        vm.openSit()
        hear(System.currentTimeMillis(), 52.5, tag, wifi)
        Thread.sleep(5)
        vm.closeSit()
        vm.renameSit(vm.sit.value.saved[0].id, "Cafe")
        Thread.sleep(5)
        vm.openSit()
        hear(System.currentTimeMillis(), 52.51, tag, phone)
        Thread.sleep(5)
        vm.closeSit()
        // Newest sit first, so the renamed first sit is the second entry.
        val (b, a) = vm.sit.value.saved
        assertEquals("Cafe", a.name)
        vm.pickSit(a.id)
        vm.pickSit(b.id)

        val rows = saved(vm) { vm.saveSitExportTo(it) }
        // A header and two radio rows.
        assertEquals(3, rows.size)
        assertTrue(rows[0].startsWith("key,mac,kind,name"))
        vm.setSitExportKind(LogExportKind.GPX)
        val (send, gpx) = shared(vm) { vm.shareSitExport() }
        assertEquals("SELMEREX Signal sit · Cafe (GPX)", send.getStringExtra(Intent.EXTRA_SUBJECT))
        // Two waypoints for the two radios.
        assertEquals(2, xmlCount(String(gpx!!).lines(), "wpt"))

        val (pdfIntent, pdf) = shared(vm) { vm.compareSits() }
        assertEquals("application/pdf", pdfIntent.type)
        assertTrue(pdfPages(pdf!!) >= 3)
        val ai = shared(vm) { vm.shareSitCompareAi() }.first.getStringExtra(Intent.EXTRA_TEXT)!!
        // The tag was heard in both sits, which makes it the one radio shared between them.
        assertTrue(ai.contains("Heard in both (1)") && ai.contains(tag.mac) && ai.contains("[attention]"))

        // Privacy mode: the AI debrief masks every MAC and says so first.
        runBlocking { app.config.update { it.copy(settings = it.settings.copy(demoMode = true)) } }
        val masked = shared(vm) { vm.shareAiDebrief() }.first.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(masked.startsWith("Privacy mode: MAC tails are"))
        // Neither the tag's full MAC nor the first sit's latitude to five decimals appears.
        assertFalse(masked.contains(tag.mac) || masked.contains("52.50000"))

        // The debrief PDF loads map tiles from the tile setting only with online lookup on.
        try {
            server.requests.clear()
            runBlocking { app.config.update { it.copy(settings = it.settings.copy(demoMode = false, onlineLookup = false)) } }
            assertTrue(pdfPages(shared(vm) { vm.writeFieldDebrief() }.second!!) >= 1)
            // With online lookup off, the tile server gets no request.
            assertTrue(server.requests.isEmpty())
            runBlocking { app.config.update { it.copy(settings = it.settings.copy(onlineLookup = true)) } }
            assertTrue(pdfPages(shared(vm) { vm.writeFieldDebrief() }.second!!) >= 1)
            // With online lookup on, the debrief fetches tiles from the configured URL.
            assertTrue(server.requests.isNotEmpty())
        } finally {
            server.stop()
        }
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun pathViewDrawsTheMapTilesUnderTheTrace() = runAndroidComposeUiTest<ComponentActivity> {
        val server = StubTileServer().start()
        app.getSharedPreferences(PathTiles.MAP_SETTINGS, 0).edit().putString(PathTiles.KEY_TILE_URL, server.urlTemplate).commit()
        val vm = SignalViewModel(app)
        vm.openSit()
        hear(System.currentTimeMillis(), 52.5, tag)
        setContent { ReportsScreen(vm.liveUi.collectAsState().value.copy(sit = vm.sit.collectAsState().value), vm, false, {}, {}, {}, {}) }
        // The stand-in's tiles are one plain colour; the bare trace has none of it.
        fun tiled(): Boolean {
            // Scrolls to a control below the path view so the view is laid out. The whole window
            // is then drawn into a bitmap and every pixel is searched for the tiles' colour.
            onNodeWithText("Find signature candidates").performScrollTo()
            val v = activity!!.window.decorView
            val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
            return 0xFFE8E4D8.toInt() in IntArray(v.width * v.height).also { bmp.getPixels(it, 0, v.width, 0, 0, v.width, v.height) }
        }
        // Tiles load off the main thread, so this checks up to 100 times, sleeping 50 ms and
        // idling the looper and compose before each check.
        fun settle(done: () -> Boolean) = (1..100).any { Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle(); waitForIdle(); done() }
        try {
            assertTrue(settle { tiled() })
            runBlocking { app.config.update { it.copy(settings = it.settings.copy(demoMode = true)) } }
            // Privacy mode must take the tiles away again.
            assertTrue(settle { !tiled() })
        } finally {
            server.stop()
        }
    }
}
