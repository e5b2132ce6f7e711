/*
 * Orders fleets by lowercased name, so "Delta" precedes "echo" regardless of case.
 */
package com.selmerex.signal.data

import com.selmerex.signal.domain.Fleet

class FleetNameComparator3 : Comparator<Fleet> { override fun compare(a: Fleet, b: Fleet): Int = compareValues(a.name.lowercase(), b.name.lowercase()) }
