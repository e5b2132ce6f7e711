package com.selmerex.signal.ui

import com.selmerex.signal.domain.PersistedConfig
import com.selmerex.signal.domain.Sighting

internal class SignalViewModelLiveUi5InvokeSuspendThenByDescending4<T>(val thisThenByDescending: Comparator<Sighting>, val configInlined: PersistedConfig, val windowMsInlined: Long, val nowInlined: Long) : Comparator<Sighting> {
    override fun compare(a: Sighting?, b: Sighting?): Int {
        val previousCompare = thisThenByDescending.compare(a, b)
        // On a tie, the higher sortRssi comes first; now and window are fixed per instance, so
        // every comparison in one sort uses the same values.
        return if (previousCompare != 0) previousCompare else compareValues((b!!).sortRssi(configInlined.settings.strengthSort, windowMsInlined, nowInlined), (a!!).sortRssi(configInlined.settings.strengthSort, windowMsInlined, nowInlined))
    }
}
