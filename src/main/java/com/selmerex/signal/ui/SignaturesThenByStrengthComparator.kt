/*
 * Sorts sightings by the primary comparator and breaks its ties by sortRssi, worked out from the
 * configured strengthSort, windowMs and now.
 */
package com.selmerex.signal.ui

import com.selmerex.signal.domain.PersistedConfig
import com.selmerex.signal.domain.Sighting

internal class SignaturesThenByStrengthComparator(val primary: Comparator<Sighting>, val config: PersistedConfig, val windowMs: Long, val now: Long) : Comparator<Sighting> {
    override fun compare(a: Sighting?, b: Sighting?): Int {
        val previousCompare = primary.compare(a, b)
        // b comes before a here, so the higher value sorts first: -50 ranks ahead of -80.
        return if (previousCompare != 0) previousCompare else compareValues(b!!.sortRssi(config.settings.strengthSort, windowMs, now), a!!.sortRssi(config.settings.strengthSort, windowMs, now))
    }
}
