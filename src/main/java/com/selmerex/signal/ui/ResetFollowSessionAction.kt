package com.selmerex.signal.ui

/**
 * Callable wrapper so resetting the follow session can be passed as a no-argument callback.
 */
private class ResetFollowSessionAction(
    private val receiver: SignalViewModel,
) : () -> Unit {
    override fun invoke() {
        receiver.resetFollowSession()
    }
}
