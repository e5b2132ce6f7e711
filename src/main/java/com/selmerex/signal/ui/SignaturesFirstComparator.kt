/*
 * Puts sightings with a non-empty fleetIds ahead of those without; two of the same kind compare
 * equal.
 */
package com.selmerex.signal.ui

import com.selmerex.signal.domain.Sighting

internal class SignaturesFirstComparator : Comparator<Sighting> {
    override fun compare(a: Sighting?, b: Sighting?): Int = compareValues(!b!!.fleetIds.isEmpty(), !a!!.fleetIds.isEmpty())
}
