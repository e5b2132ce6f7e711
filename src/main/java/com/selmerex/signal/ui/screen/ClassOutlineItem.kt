/*
 * Builds the content lambda for one lazy-list row at class-outline depth. The returned lambda
 * casts the element at the given index to a Sighting and draws it with outlineRadioRow, inside a
 * box inset 16 dp from the start. Every display setting is passed through unchanged, though
 * several are renamed on the way, such as windowMs becoming strengthWindowMs and showBar becoming
 * classOutlineShowRssiBar.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.selmerex.signal.domain.ListLine
import com.selmerex.signal.domain.Sighting
import com.selmerex.signal.domain.StrengthSort
import com.selmerex.signal.ui.SignalViewModel

/**
 * Each index the list requests must hold a Sighting, because any other element makes the cast
 * throw ClassCastException.
 */
internal fun classOutlineItem(
    items: List<*>,
    vm: SignalViewModel,
    onOpen: (Sighting) -> Unit,
    sort: StrengthSort,
    windowMs: Long,
    showBar: Boolean,
    showNewAge: Boolean,
    showFleet: Boolean,
    showFrequency: Boolean,
    showSeenTimes: Boolean,
    flashKeys: Set<String>,
    titleLine: ListLine,
    subtitleLine: ListLine,
    demoMode: Boolean,
    alertedKeys: Set<String>,
    nowState: MutableLongState,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val s = items[index] as Sighting
    Box(modifier = Modifier.padding(start = 16.dp), contentAlignment = Alignment.TopStart) {
        // nowState.longValue is read here, during composition, not when the lambda is built, so a
        // new value written to the state recomposes this row with the updated time.
        outlineRadioRow(
            s = s,
            vm = vm,
            onOpen = onOpen,
            sort = sort,
            strengthWindowMs = windowMs,
            classOutlineShowRssiBar = showBar,
            classOutlineShowNewAge = showNewAge,
            showFleetGroup = showFleet,
            showFrequency = showFrequency,
            showSeenTimes = showSeenTimes,
            nowMs = nowState.longValue,
            flashKeys = flashKeys,
            titleLine = titleLine,
            subtitleLine = subtitleLine,
            demoMode = demoMode,
            alertedKeys = alertedKeys,
        )
    }
}
