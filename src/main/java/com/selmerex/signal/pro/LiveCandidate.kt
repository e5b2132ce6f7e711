/*
 * Live tracking measurements that LiveScore.score turns into factor points and a tier.
 */
package com.selmerex.signal.pro

data class LiveCandidate(
    val key: String,
    val durationMs: Long,
    val trailM: Double,
    val peakRssi: Int,
    val stoppedWithYou: Boolean,
    val fingerprint: StableFingerprint?,
)
