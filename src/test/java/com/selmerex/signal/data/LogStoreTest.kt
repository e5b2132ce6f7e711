/*
 * Checks the log store end to end on the real application: it appends scan batches under a tiny
 * rotation size, reads them back as per-radio summaries, exports them in both formats and clears
 * the store. The order of steps matters. The rotation size is lowered before any append, so the 40
 * rows spill into several parts. The read comes before the part files are inspected, since it
 * flushes them. The generation is taken just before the clear, so its single increment can be
 * checked.
 */
package com.selmerex.signal.data

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selmerex.signal.SignalApp
import com.selmerex.signal.domain.GpsSample
import com.selmerex.signal.domain.LogExportRadios
import com.selmerex.signal.domain.LogRadio
import com.selmerex.signal.domain.LogReplay
import com.selmerex.signal.domain.RadioKind
import com.selmerex.signal.domain.Sighting
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LogStoreTest {
    private val app = ApplicationProvider.getApplicationContext<SignalApp>()

    @Test
    fun appendRotateExportRoundTripAndClear() = runBlocking {
        // A 1 KB rotation limit makes 40 rows too large for one part, which is what the part-count
        // check needs.
        app.config.update { it.copy(settings = it.settings.copy(logRotateKb = 1)) }
        // The name holds a comma, quotes and a line break, so each export format has to escape it.
        val tag = Sighting("4A:00:00:00:00:01", "4A:00:00:00:00:01", RadioKind.BLE, name = "a, \"b\"\nc",
            manufacturerId = 0x004C, serviceUuids = listOf("FD44", "FEED"))
        val ap = Sighting("AC:BC:32:00:00:02", "AC:BC:32:00:00:02", RadioKind.WIFI, name = "Home", vendor = "Apple")
        // RSSI -80 + i peaks at i = 19 with -61, and latitude 45.0 + 19 = 64.0, so the best signal
        // and the latest position both come from the last batch.
        repeat(20) { i ->
            app.logs.append(listOf(tag.copy(rssi = -80 + i), ap.copy(rssi = -50)), 1_000L + i, GpsSample(0, 45.0 + i, 9.0))
        }
        // Twenty batches of two sightings each give 40 rows.
        assertEquals(40L, app.logs.lines)
        assertTrue(app.logs.logParts().size > 1)

        val radios = app.logs.readRadios { _, _ -> }.associateBy { it.mac }
        // The parts (flushed by the read) are JSON lines, one row a line.
        assertTrue(app.logs.logParts().all { it.name.endsWith(".jsonl") })
        assertEquals(40, app.logs.logParts().sumOf { f -> f.readLines().count { LogReplay.parse(it, true) != null } })
        val t = radios.getValue(tag.mac)
        assertEquals(20, t.rows)
        assertEquals("a, \"b\"\nc", t.name)
        assertEquals(-61 to 0x004C, t.bestRssi to t.manufacturerId)
        assertEquals(64.0, t.lat!!, 0.0)
        // First and last seen are the batch times of i = 0 and i = 19.
        assertEquals(1_000L to 1_019L, t.firstSeen to t.lastSeen)
        assertEquals("Apple", radios.getValue(ap.mac).vendor)

        // Both export formats read back to the same radios; the BLE-only export leaves the AP out.
        for (jsonl in listOf(false, true)) {
            val file = app.logs.exportBundle(jsonl, LogExportRadios.BLE) { _, _ -> }
            val back = linkedMapOf<String, LogRadio>()
            LogReplay.ingest(file.readLines().asSequence(), jsonl, back)
            // CSV turns the line break into a space.
            assertEquals(listOf(if (jsonl) t else t.copy(name = "a, \"b\" c")), back.values.toList())
            file.delete()
        }

        // The generation is read just before clearing, so exactly one step is expected.
        val gen = app.logs.generation.get()
        app.logs.clearStore()
        assertEquals(0L, app.logs.lines)
        assertEquals(gen + 1, app.logs.generation.get())
        assertTrue(app.logs.logParts().isEmpty())
        assertTrue(app.logs.readRadios { _, _ -> }.isEmpty())
    }
}
