/*
 * Orders fleets by name ignoring case; Locale.ROOT lowercasing keeps results independent of device
 * locale.
 */
package com.selmerex.signal.data

import com.selmerex.signal.domain.Fleet
import java.util.Comparator
import java.util.Locale

class FleetNameComparator13 : Comparator<Fleet> {
    override fun compare(a: Fleet, b: Fleet): Int =
        a.name.lowercase(Locale.ROOT).compareTo(b.name.lowercase(Locale.ROOT))
}
