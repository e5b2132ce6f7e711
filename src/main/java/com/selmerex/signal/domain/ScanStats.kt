package com.selmerex.signal.domain

/** Counts of what is heard now, for the header and the live list. */
data class ScanStats(
    val wifiNow: Int = 0,
    val bleNow: Int = 0,
    /** Radios heard now that match a signature. */
    val namedNow: Int = 0,
    /** True while Android throttles Wi-Fi scans, so Wi-Fi results are older than the scan rate. */
    val wifiThrottled: Boolean = false,
)
