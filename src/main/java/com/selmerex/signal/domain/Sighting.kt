package com.selmerex.signal.domain

/**
 * One heard radio as the devices registry keeps it: identity, the latest reading and its
 * history. [key] is stable for the radio ([mac] unless a signature gives a better one).
 */
data class Sighting(
    val key: String,
    val mac: String,
    val kind: RadioKind,
    val name: String = "",
    val rssi: Int = 0,
    val firstSeen: Long = 0L,
    val lastSeen: Long = 0L,
    /** True once the radio has not been heard for the decay time. */
    val gone: Boolean = false,
    val rssiHistory: List<RssiSample> = emptyList(),
    val gpsTrail: List<GpsSample> = emptyList(),
    /** Ids of the signatures ([Fleet]) that match this radio. */
    val fleetIds: List<String> = emptyList(),
    val vendor: String? = null,
    /** First three bytes of [mac], "AA:BB:CC". */
    val oui: String = "",
    val randomized: Boolean = false,
    val manufacturerId: Int? = null,
    val manufacturerDataHex: String = "",
    val serviceUuids: List<String> = emptyList(),
    val hiddenSsid: Boolean = false,
    val vendorIeOuis: List<String> = emptyList(),
    val rssiMin: Int = 0,
    val rssiMax: Int = 0,
    /** Wi-Fi channel; 0 when not known. */
    val channel: Int = 0,
    /** Wi-Fi centre frequency; 0 when not known. */
    val frequencyMhz: Int = 0,
    /** Fields read out of the radio's advertisement by a signature's [FleetDecode], name to value. */
    val liveDecode: Map<String, String> = emptyMap(),
    /** Scan details beyond the row (security, PHY, service data …) for the detail screen. */
    val facts: RadioFacts = RadioFacts(),
) {
    // Device detail, hunt and bookmarks

    /** The radio's title: its name, else its first signature's name, else its vendor, else its MAC. */
    fun listTitle(fleetNames: List<String> = emptyList()): String =
        name.ifBlank { fleetNames.firstOrNull { it.isNotBlank() } ?: vendor?.ifBlank { null } ?: mac }
}
