package com.selmerex.signal.data.pro

import com.selmerex.signal.domain.SignatureClass
import com.selmerex.signal.pro.IdentityStrength

/** Snapshot of one tracked fingerprint. */
data class ProFingerprint(
    val hash: String,
    val strength: IdentityStrength,
    val label: String,
    val deviceClass: SignatureClass?,
    val owned: Boolean,
    val allowlisted: Boolean,
    val firstAt: Long,
    val lastAt: Long,
)
