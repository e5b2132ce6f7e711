package com.selmerex.signal.domain

import kotlinx.serialization.Serializable

/** One radio a sit heard, as the sit file keeps it; [trail] holds its located hears. */
@Serializable
data class SitRadio(
    val key: String,
    val mac: String,
    val kind: RadioKind,
    val name: String = "",
    val vendor: String? = null,
    val fleetIds: List<String> = emptyList(),
    val firstSeen: Long = 0L,
    val lastSeen: Long = 0L,
    val rssi: Int = 0,
    val rssiMax: Int = 0,
    val trail: List<GpsSample> = emptyList(),
) {
    /** The radio as a [Sighting], for the exports and reports that take sightings. */
    fun toSighting(): Sighting = Sighting(
        key = key, mac = mac, kind = kind, name = name, rssi = rssi, firstSeen = firstSeen,
        lastSeen = lastSeen, gone = true, gpsTrail = trail, fleetIds = fleetIds, vendor = vendor,
        rssiMax = rssiMax,
    )

    companion object {
        /** [s] as a sit keeps it: only the trail samples inside the sit's window. */
        fun of(s: Sighting, startAt: Long, endAt: Long) = SitRadio(
            s.key, s.mac, s.kind, s.name, s.vendor, s.fleetIds, s.firstSeen, s.lastSeen, s.rssi,
            s.rssiMax, s.gpsTrail.filter { it.at in startAt..endAt },
        )
    }
}
