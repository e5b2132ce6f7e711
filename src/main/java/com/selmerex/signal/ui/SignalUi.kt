package com.selmerex.signal.ui

import com.selmerex.signal.ArrivalsState
import com.selmerex.signal.data.TakStatus
import com.selmerex.signal.data.apex.ApexAlert
import com.selmerex.signal.data.apex.ApexFeatures
import com.selmerex.signal.domain.AppSettings
import com.selmerex.signal.domain.FilterState
import com.selmerex.signal.domain.Fleet
import com.selmerex.signal.domain.ScanStats
import com.selmerex.signal.domain.Sighting
import com.selmerex.signal.domain.SitUi

/** State of the main screens, as [SignalViewModel.liveUi] builds it. */
data class SignalUi(
    val settings: AppSettings = AppSettings(),
    val filter: FilterState = FilterState(),
    val fleets: List<Fleet> = emptyList(),
    /** The radios the Live tab shows: filtered, sorted as the settings say, held while paused. */
    val devices: List<Sighting> = emptyList(),
    val stats: ScanStats = ScanStats(),
    /** The live display is paused: [devices] stays as it was when paused. */
    val displayPaused: Boolean = false,
    /** The device opened in detail; kept while it is out of range. */
    val selected: Sighting? = null,
    val sit: SitUi = SitUi(),
    /** Keys flashing now after a signature hit. */
    val flashKeys: Set<String> = emptySet(),
    /** Keys that raised an alert this session. */
    val alertedKeys: Set<String> = emptySet(),
    /** Outline classes and signatures the user opened. */
    val openClasses: Set<String> = emptySet(),
    val openSignatures: Set<String> = emptySet(),
    /** What the Apex server allows this device. */
    val features: ApexFeatures = ApexFeatures(),
    /** The newest alert from the Apex feed. */
    val latestAlert: ApexAlert? = null,
    /** Rows in the scan log (Settings). */
    val logLines: Long = 0,
    /** What the TAK / CoT feed is doing (Settings). */
    val takStatus: TakStatus = TakStatus(),
    /** Radios heard that are not among the saved known keys (Live tab). */
    val arrivals: ArrivalsState = ArrivalsState(),
) {
    val wifiNow: Int get() = stats.wifiNow
    val bleNow: Int get() = stats.bleNow
    val namedNow: Int get() = stats.namedNow

    /** Shown in the header while Android throttles Wi-Fi scans; blank otherwise. */
    val throttleHint: String get() = if (stats.wifiThrottled) "Wi-Fi throttled" else ""
}
