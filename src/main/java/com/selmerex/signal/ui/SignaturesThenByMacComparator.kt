/*
 * Orders sightings by the primary comparator, breaking ties by MAC address.
 */
package com.selmerex.signal.ui

import com.selmerex.signal.domain.Sighting

internal class SignaturesThenByMacComparator(val primary: Comparator<Sighting>) : Comparator<Sighting> {
    override fun compare(a: Sighting?, b: Sighting?): Int {
        val previousCompare = primary.compare(a, b)
        // Nulls that the primary comparator treats as equal fail here with a NullPointerException.
        return if (previousCompare != 0) previousCompare else compareValues(a!!.mac, b!!.mac)
    }
}
