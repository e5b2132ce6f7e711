/*
 * Orders sightings by the RSSI each one gives for the configured strength sort, window and current
 * time, strongest first.
 */
package com.selmerex.signal.ui

import com.selmerex.signal.domain.PersistedConfig
import com.selmerex.signal.domain.Sighting

/** Higher sort RSSI first. */
internal class StrengthDescendingComparator(
    private val config: PersistedConfig,
    private val windowMs: Long,
    private val now: Long,
) : Comparator<Sighting> {
    override fun compare(a: Sighting, b: Sighting): Int {
        val pa = a.sortRssi(config.settings.strengthSort, windowMs, now)
        val pb = b.sortRssi(config.settings.strengthSort, windowMs, now)
        // The arguments are swapped to give descending order.
        return compareValues(pb, pa)
    }
}
