/*
 * Orders fleets by lowercased name, so "alpha" sorts before "Bravo"; Locale.ROOT avoids
 * device-locale casing.
 */
package com.selmerex.signal.data

import com.selmerex.signal.domain.Fleet
import java.util.Comparator
import java.util.Locale

class FleetNameComparator1 : Comparator<Fleet> {
    override fun compare(a: Fleet, b: Fleet): Int =
        a.name.lowercase(Locale.ROOT).compareTo(b.name.lowercase(Locale.ROOT))
}
