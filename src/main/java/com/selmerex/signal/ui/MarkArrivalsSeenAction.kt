/*
 * Adapts the view model's markArrivalsSeen call into a reusable no-argument callback.
 */
package com.selmerex.signal.ui

internal class MarkArrivalsSeenAction(
    private val receiver: SignalViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.markArrivalsSeen()
    }
}
