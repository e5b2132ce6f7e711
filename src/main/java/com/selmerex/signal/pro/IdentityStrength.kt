package com.selmerex.signal.pro

/**
 * The strength of an identity claim for a device.
 *
 * The ordinal **is** the strength: higher is harder evidence.
 */
enum class IdentityStrength {
    /**
     * Fingerprint never scores S0; its weakest result is S1.
     */
    S0,
    S1,
    S2,
    S3,
    S4,
}
