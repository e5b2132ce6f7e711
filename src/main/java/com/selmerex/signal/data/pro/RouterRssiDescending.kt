/*
 * Comparator placing stronger router signals first.
 */
package com.selmerex.signal.data.pro

/** Orders by rssi descending. */
internal class RouterRssiDescending : Comparator<RouterPresence> {
    /**
     * Reversed order: -40 sorts before -70.
     */
    override fun compare(a: RouterPresence, b: RouterPresence): Int =
        compareValues(b.rssi, a.rssi)
}
