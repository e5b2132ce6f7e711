/*
 * Holds one place listed in a radar group candidate, with its visit count.
 */
package com.selmerex.signal.data.pro

data class RadarGroupPlace(val placeId: String, val label: String, val kind: String, val visits: Int)
