package com.selmerex.signal.domain

/**
 * What the scan reported about a radio beyond its [Sighting] row, for the detail screen. Every
 * field is null or empty when the radio's scan result did not carry it.
 */
data class RadioFacts(
    // Wi-Fi (ScanResult)
    /** Security as "WPA2-PSK", "WPA3-SAE", "OPEN" …; null for BLE. */
    val security: String? = null,
    /** Supported rates, e.g. "1* 2* 5.5* 11* 6 9 12 18". */
    val supportedRates: String? = null,
    /** Raw capability string, e.g. "[WPA2-PSK-CCMP][ESS]". */
    val capabilities: String? = null,
    /** Channel width, e.g. "80 MHz". */
    val channelWidth: String? = null,
    /** Wi-Fi generation, e.g. "Wi-Fi 6 (802.11ax)". */
    val wifiStandard: String? = null,
    val centerFreq0: Int? = null,
    val centerFreq1: Int? = null,
    val vendorIes: List<VendorIeRecord> = emptyList(),
    // BLE (ScanResult / ScanRecord)
    /** Bluetooth PHY codes: 1 = LE 1M, 2 = LE 2M, 3 = LE Coded. */
    val primaryPhy: Int? = null,
    val secondaryPhy: Int? = null,
    val connectable: Boolean? = null,
    val advertisingIntervalMs: Double? = null,
    val periodicIntervalMs: Double? = null,
    val txPowerDbm: Int? = null,
    /** The AD flags byte. */
    val advFlags: Int? = null,
    /** GAP Appearance code. */
    val appearance: Int? = null,
    /** Classic Bluetooth Class of Device bitfield. */
    val deviceClass: Int? = null,
    val serviceData: List<ServiceDataRecord> = emptyList(),
)

/** One service-data element of an advertisement: the 16- or 128-bit [uuid] and its payload. */
data class ServiceDataRecord(val uuid: String, val dataHex: String)
