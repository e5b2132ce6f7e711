/*
 * Zero-argument callback that passes its captured Sighting to onOpen when invoked.
 */
package com.selmerex.signal.ui.screen

import com.selmerex.signal.domain.Sighting

private class TimelineOpenAction(
    private val onOpen: (Sighting) -> Unit,
    private val device: Sighting,
) : () -> Unit {
    override fun invoke() {
        onOpen(device)
    }
}
