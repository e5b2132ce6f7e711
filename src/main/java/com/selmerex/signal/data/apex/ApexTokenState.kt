package com.selmerex.signal.data.apex

/**
 * What the device knows about its activation, read from its own storage.
 */
sealed interface ApexTokenState {
    /** A token the device can authenticate with. */
    data class Present(val credentials: ApexCredentials) : ApexTokenState

    /** The device holds no activation. */
    data object Absent : ApexTokenState

    /**
     * Storage holds something, but the device cannot read it right now.
     */
    data object Unavailable : ApexTokenState
}
