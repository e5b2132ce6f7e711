/*
 * Builds a debrief report from a fixed path, two radios and one fleet, with no Android runtime,
 * and checks its follow assessment, derived places, signature alert, dot order and MAC masking.
 */
package com.selmerex.signal.reports

import com.selmerex.signal.domain.AppSettings
import com.selmerex.signal.domain.DebriefPlaces
import com.selmerex.signal.domain.DebriefReport
import com.selmerex.signal.domain.DebriefWindow
import com.selmerex.signal.domain.Fleet
import com.selmerex.signal.domain.GpsSample
import com.selmerex.signal.domain.RadioKind
import com.selmerex.signal.domain.Sighting
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DebriefReportTest {
    @Test
    fun followAssessmentAndStays() {
        val t0 = 1_700_000_000_000L
        // Two 5-minute stays 600 m apart; the tag is heard at both, the router only at the first.
        val path = (0..10).map { GpsSample(t0 + it * 30_000L, 52.5, 13.4) } +
            (0..10).map { GpsSample(t0 + 900_000L + it * 30_000L, 52.5054, 13.4) }
        val tag = Sighting("tag", "AA:BB:CC:11:22:33", RadioKind.BLE, rssi = -50, firstSeen = t0, lastSeen = t0 + 1_200_000L,
            fleetIds = listOf("f"), gpsTrail = listOf(GpsSample(t0, 52.5, 13.4, -50), GpsSample(t0 + 1_000_000L, 52.5054, 13.4, -55)))
        val router = Sighting("r", "00:11:22:33:44:55", RadioKind.WIFI, rssi = -70, firstSeen = t0, lastSeen = t0 + 60_000L,
            gpsTrail = listOf(GpsSample(t0, 52.5, 13.4, -70)))
        val doc = DebriefReport.document(listOf(router, tag), listOf(Fleet("f", "Tile")), AppSettings(), path, t0 + 1_300_000L,
            DebriefPlaces(), DebriefWindow(t0, t0 + 1_300_000L), emptyMap(), emptyMap(), emptySet(), setOf("f"))
        val follow = doc.sections.first { it.title == "Follow assessment" }
        assertTrue(follow.alert && follow.body.startsWith("Likely following: Unnamed (AA:BB:CC:11:22:33)"))
        // Exactly one line, so only the tag is reported as following.
        assertEquals(1, follow.body.lines().size)
        // Each stay becomes a place labelled by its coordinates to five decimals.
        assertEquals(listOf("52.50000, 13.40000", "52.50540, 13.40000"), doc.places.map { it.label })
        assertTrue(doc.sections.first { it.title == "Signatures" }.alert)
        assertEquals(listOf("tag", "r"), doc.dots.map { it.key })
        // Masking the tag's MAC hides its last three octets; the last section lists it first with
        // its RSSI.
        assertEquals("Unnamed (AA:BB:CC:**:**:**) · -50 dBm", doc.withDemoMacs(listOf(tag.mac), true).sections.last().body.lines()[0])
    }
}
