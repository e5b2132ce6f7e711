package com.selmerex.signal.data.pro

/**
 * A router sighting, identified by its hash, with an optional vendor
 * and its signal strength.
 */
data class RouterPresence(val hash: String, val vendor: String?, val rssi: Int)
