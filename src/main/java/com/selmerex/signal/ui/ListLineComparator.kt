/*
 * Sorts sightings alphabetically, ignoring case, by the list line text each would show, using
 * known fleet names in place of fleet ids and the watch name found by the sighting key.
 */
package com.selmerex.signal.ui

import com.selmerex.signal.domain.PersistedConfig
import com.selmerex.signal.domain.Sighting

internal class ListLineComparator(
    private val config: PersistedConfig,
    private val watchNames: Map<String, String>,
    private val fleetNames: Map<String, String>,
) : Comparator<Sighting> {
    /**
     * Both keys are rebuilt on every call, so a sort recomputes this text for each comparison.
     */
    override fun compare(a: Sighting, b: Sighting): Int {
        val ka =
            a.listLineText(
                    config.settings.listTitleLine,
                    a.fleetIds.map { fleetNames[it] ?: it },
                    watchNames[a.key],
                ).lowercase()
        val kb =
            b.listLineText(
                    config.settings.listTitleLine,
                    b.fleetIds.map { fleetNames[it] ?: it },
                    watchNames[b.key],
                ).lowercase()
        return compareValues(ka, kb)
    }
}
