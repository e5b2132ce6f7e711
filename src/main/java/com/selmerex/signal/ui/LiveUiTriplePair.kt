/*
 * Nests the list, stats and config triple with a second untyped pair, so both travel together as
 * one value.
 */
package com.selmerex.signal.ui

import com.selmerex.signal.domain.PersistedConfig
import com.selmerex.signal.domain.ScanStats
import com.selmerex.signal.domain.Sighting

internal object LiveUiTriplePair {
    fun make(
        triple: Triple<List<Sighting>, ScanStats, PersistedConfig>,
        pair: Pair<*, *>,
    ): Pair<Triple<List<Sighting>, ScanStats, PersistedConfig>, Pair<*, *>> = triple to pair
}
