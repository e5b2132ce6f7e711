/*
 * Adapts the view model's resetArrivalsSeen call into a reusable no-argument callback.
 */
package com.selmerex.signal.ui

internal class ResetArrivalsSeenAction(
    private val receiver: SignalViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.resetArrivalsSeen()
    }
}
