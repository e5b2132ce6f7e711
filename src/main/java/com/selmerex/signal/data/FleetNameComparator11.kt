/*
 * Compares fleet names after Locale.ROOT lowercasing, so "Ops" and "ops" compare equal, returning
 * 0.
 */
package com.selmerex.signal.data

import com.selmerex.signal.domain.Fleet
import java.util.Comparator
import java.util.Locale

class FleetNameComparator11 : Comparator<Fleet> {
    override fun compare(a: Fleet, b: Fleet): Int =
        a.name.lowercase(Locale.ROOT).compareTo(b.name.lowercase(Locale.ROOT))
}
