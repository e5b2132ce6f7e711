package com.selmerex.signal.reports

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selmerex.signal.data.DebriefPdf
import com.selmerex.signal.data.PathTiles
import com.selmerex.signal.domain.AppSettings
import com.selmerex.signal.domain.DebriefPlaces
import com.selmerex.signal.domain.DebriefReport
import com.selmerex.signal.domain.DebriefWindow
import com.selmerex.signal.domain.Fleet
import com.selmerex.signal.domain.GpsSample
import com.selmerex.signal.domain.RadioKind
import com.selmerex.signal.domain.Sighting
import com.selmerex.signal.domain.SitPathPlot
import com.selmerex.signal.stubs.StubTileServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Config
import com.selmerex.signal.stubs.StubPdfDocument

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [StubPdfDocument::class])
class DebriefPdfTest {
    @Test
    fun debriefPdfHasItsPages() {
        val t0 = 1_700_000_000_000L
        // A walk with two 5-minute stays 600 m apart; the tag is heard at both.
        val path = (0..10).map { GpsSample(t0 + it * 30_000L, 52.5, 13.4) } +
            (0..10).map { GpsSample(t0 + 900_000L + it * 30_000L, 52.5054, 13.4) }
        val tag = Sighting("tag", "AA:BB:CC:11:22:33", RadioKind.BLE, rssi = -50, firstSeen = t0, lastSeen = t0 + 1_200_000L,
            fleetIds = listOf("f"), gpsTrail = listOf(GpsSample(t0, 52.5, 13.4, -50), GpsSample(t0 + 1_000_000L, 52.5054, 13.4, -55)))
        val doc = DebriefReport.document(listOf(tag), listOf(Fleet("f", "Tile")), AppSettings(), path, t0 + 1_300_000L,
            DebriefPlaces(), DebriefWindow(t0, t0 + 1_300_000L), emptyMap(), emptyMap(), emptySet(), emptySet())
        assertTrue(doc.sections.first { it.title == "Follow assessment" }.body.startsWith("Likely following"))
        assertEquals(2, doc.places.size)

        val server = StubTileServer().start()
        try {
            val tiles = PathTiles(server.urlTemplate)
            assertTrue(tiles.fetch(SitPathPlot.Frame.of(path), online = false).isEmpty())
            assertTrue(server.requests.isEmpty())
            val mapTiles = tiles.fetch(SitPathPlot.Frame.of(path), online = true)
            assertTrue(mapTiles.isNotEmpty())
            val file = File(ApplicationProvider.getApplicationContext<android.content.Context>().cacheDir, "d.pdf")
            DebriefPdf.write(doc, file, mapTiles, doc.places.map { tiles.fetch(SitPathPlot.Frame.of(it.samples), true) }) {}
            val text = file.readBytes().toString(Charsets.ISO_8859_1)
            assertTrue(text.startsWith("%PDF"))
            assertEquals(3, Regex("/Type\\s*/Page\\b").findAll(text).count())
        } finally {
            server.stop()
        }
    }
}
