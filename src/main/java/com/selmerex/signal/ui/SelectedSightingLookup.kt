/*
 * Pairs a key with the first sighting bearing it. A null or unmatched key yields null.
 */
package com.selmerex.signal.ui

import com.selmerex.signal.domain.Sighting

internal class SelectedSightingLookup {
  suspend operator fun invoke(key: String?, sightings: List<Sighting>): Pair<String?, Sighting?> =
    key to key?.let { selectedKey -> sightings.firstOrNull { it.key == selectedKey } }
}
