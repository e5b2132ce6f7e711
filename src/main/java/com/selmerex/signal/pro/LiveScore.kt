/*
 * Scores a live follow candidate from duration, trail distance, peak signal, whether it stopped
 * with you, and device class, capped at 79. Only candidates that stopped with you can reach
 * CAUTION; all others stay at NOTE or below. Example: 12 minutes (25), 600 m (22), RSSI -65 (10),
 * stopped (15) and FINDER (5) sum to 77, giving CAUTION. Without the stop the sum is 62, which
 * would be CAUTION but drops to NOTE.
 */
package com.selmerex.signal.pro

import com.selmerex.signal.domain.SignatureClass

object LiveScore {
    private const val MAX_SCORE = 79

    fun score(candidate: LiveCandidate, sc: SignatureClass?): ScoreResult {
        val factors = linkedMapOf(
            "duration" to durationPoints(candidate.durationMs),
            "trail" to trailPoints(candidate.trailM),
            "proximity" to proximityPoints(candidate.peakRssi),
            "stop" to if (candidate.stoppedWithYou) 15 else 0,
            "class" to classPoints(sc),
        )
        // The factor maximum is 35+30+15+15+5 = 100, so this cap is what keeps live scores below
        // 80.
        val score = factors.values.sum().coerceAtMost(MAX_SCORE)
        val tier = when {
            score >= 60 -> IncidentTier.CAUTION
            score >= 40 -> IncidentTier.NOTE
            else -> IncidentTier.OBSERVE
        }.let { if (candidate.stoppedWithYou) it else minOf(it, IncidentTier.NOTE) }
        return ScoreResult(score, tier, factors)
    }

    private fun durationPoints(ms: Long): Int = when {
        ms >= 15 * 60_000L -> 35
        ms >= 10 * 60_000L -> 25
        ms >= 5 * 60_000L -> 15
        else -> 0
    }

    private fun trailPoints(m: Double): Int = when {
        m >= 1_000.0 -> 30
        m >= 500.0 -> 22
        m >= 250.0 -> 15
        else -> 0
    }

    private fun proximityPoints(rssi: Int): Int = when {
        rssi >= -60 -> 15
        rssi >= -70 -> 10
        rssi >= -80 -> 5
        else -> 0
    }

    /**
     * These weights are separate from IncidentEngine.classPoints; null and classes not listed get
     * 1.
     */
    private fun classPoints(sc: SignatureClass?): Int = when (sc) {
        SignatureClass.FINDER -> 5
        SignatureClass.WEARABLE, SignatureClass.AUDIO, SignatureClass.GLASSES -> 3
        SignatureClass.DRONE, SignatureClass.VEHICLE, SignatureClass.PHONE -> 3
        else -> 1
    }
}
