/*
 * Adapts the view model's resetFollowSession call into a reusable no-argument callback.
 */
package com.selmerex.signal.ui

internal class ResetFollowSessionAction(
    private val receiver: SignalViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.resetFollowSession()
    }
}
