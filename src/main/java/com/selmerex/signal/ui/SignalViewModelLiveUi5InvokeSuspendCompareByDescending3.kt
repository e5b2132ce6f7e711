package com.selmerex.signal.ui

import com.selmerex.signal.domain.Sighting

internal class SignalViewModelLiveUi5InvokeSuspendCompareByDescending3<T>(private val alertsInlined: Map<out String, *>) : Comparator<Sighting> {
    override fun compare(a: Sighting?, b: Sighting?): Int {
        // Larger mapped value sorts first; keys missing from the map count as 0L.
        val aVal = alertsInlined[(a!!).key] as Long? ?: 0L; val bVal = alertsInlined[(b!!).key] as Long? ?: 0L; return compareValues(bVal, aVal)
    }
}
