package com.selmerex.signal.pro

import com.selmerex.signal.domain.SignatureClass

/**
 * Empreinte stable d'un appareil ou d'un groupe.
 */
data class StableFingerprint(
    /** Hash de l'empreinte. */
    val hash: String,
    /** Niveau d'identité. */
    val strength: IdentityStrength,
    /** Libellé lisible. */
    val label: String,
    /** Classe de l'appareil, si connue. */
    val deviceClass: SignatureClass? = null
)
