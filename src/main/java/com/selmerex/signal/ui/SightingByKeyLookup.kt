/*
 * Pairs a key with the first sighting whose key equals it, or null.
 */
package com.selmerex.signal.ui

import com.selmerex.signal.domain.Sighting

internal class SightingByKeyLookup {
  suspend operator fun invoke(sightings: List<Sighting>, key: String?): Pair<String?, Sighting?> =
    key to sightings.firstOrNull { it.key == key }
}
