package com.selmerex.signal.data.apex

/** Operator-visible activation state. Plain data; the credential never appears here. */
sealed interface ApexActivationState {
    /** No credential on this device. */
    data object NotActivated : ApexActivationState
    /** A code exchange is in flight. */
    data object Activating : ApexActivationState
    /** Activated, scoped to [clientId]. */
    data class Active(val clientId: String) : ApexActivationState
    /** The server revoked this device. */
    data object Revoked : ApexActivationState
    /** Activation failed with a human-readable reason. */
    data class Error(val message: String) : ApexActivationState
}
