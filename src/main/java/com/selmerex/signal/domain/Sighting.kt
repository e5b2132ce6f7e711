package com.selmerex.signal.domain

import kotlin.math.roundToInt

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
    /** Remote ID as last advertised: the UAS ID, the aircraft's and the pilot's latitude/longitude. */
    val uasId: String? = null,
    val uasLatLon: Pair<Double, Double>? = null,
    val pilotLatLon: Pair<Double, Double>? = null,
) {

    /** This reading with the Remote ID values it lacks kept from [old]: each advert carries one message. */
    fun keepRemoteId(old: Sighting?): Sighting =
        copy(uasId = uasId ?: old?.uasId, uasLatLon = uasLatLon ?: old?.uasLatLon, pilotLatLon = pilotLatLon ?: old?.pilotLatLon)

    /** The row title: the radio's own name, else its first signature, vendor or MAC. */
    fun listTitle(fleetNames: List<String> = emptyList()): String =
        name.ifBlank { fleetNames.firstOrNull() ?: vendor ?: mac }

    /** The text a list row shows for [line]; a bookmark's [watchName] wins over the name. */
    fun listLineText(line: ListLine, fleetNames: List<String>, watchName: String?): String = when (line) {
        ListLine.NONE -> ""
        ListLine.NAME -> watchName ?: listTitle(fleetNames)
        ListLine.MAC -> mac
        ListLine.VENDOR -> vendor ?: oui
        ListLine.SIGNATURE -> fleetNames.joinToString(", ")
    }

    /**
     * The RSSI the strength order uses: the newest, or the average or peak of the measured samples
     * of the last [windowMs] before [now]; the newest when the window holds none.
     */
    fun sortRssi(sort: StrengthSort, windowMs: Long, now: Long): Int {
        if (sort == StrengthSort.LATEST) return rssi
        val recent = rssiHistory.filter { it.at >= now - windowMs && Rssi.measured(it.rssi) }.map { it.rssi }
        if (recent.isEmpty()) return rssi
        // -60, -70 and -80 average to -70 and peak at -60.
        return if (sort == StrengthSort.PEAK) recent.max() else recent.average().roundToInt()
    }

    /** Short status words for a row ("gone · random MAC · hidden SSID"); empty when none apply. */
    fun statusCrumbs(): String = listOfNotNull(
        "gone".takeIf { gone },
        "random MAC".takeIf { randomized },
        "hidden SSID".takeIf { hiddenSsid },
    ).joinToString(" \u00b7 ")

    /**
     * Whether the signal grows or fades: the mean of the last three samples against the three
     * before them, 3 dB either way counting as a change.
     */
    fun rssiTrend(): RssiTrend {
        val values = rssiHistory.map { it.rssi }.filter(Rssi::measured)
        if (values.size < 6) return RssiTrend.UNKNOWN
        val delta = values.takeLast(3).average() - values.dropLast(3).takeLast(3).average()
        return when {
            delta >= 3 -> RssiTrend.RISING
            delta <= -3 -> RssiTrend.FALLING
            else -> RssiTrend.STEADY
        }
    }
}

/** Direction of a radio's signal over its last samples. */
enum class RssiTrend { RISING, FALLING, STEADY, UNKNOWN }
