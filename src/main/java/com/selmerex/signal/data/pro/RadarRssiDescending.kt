/*
 * Comparator placing radar rows with stronger signal first.
 */
package com.selmerex.signal.data.pro

import com.selmerex.signal.pro.RadarPresence

/** Orders by rssi descending. */
internal class RadarRssiDescending : Comparator<RadarPresence> {
    /**
     * Arguments are swapped, so -40 sorts before -70.
     */
    override fun compare(a: RadarPresence, b: RadarPresence): Int =
        compareValues(b.rssi, a.rssi)
}
