/*
 * Bundles the sighting list, scan stats and persisted config into one Triple, in that order, so
 * they pass together.
 */
package com.selmerex.signal.ui

import com.selmerex.signal.domain.PersistedConfig
import com.selmerex.signal.domain.ScanStats
import com.selmerex.signal.domain.Sighting

internal object LiveUiTriple {
    fun make(
        list: List<Sighting>,
        stats: ScanStats,
        config: PersistedConfig,
    ): Triple<List<Sighting>, ScanStats, PersistedConfig> = Triple(list, stats, config)
}
