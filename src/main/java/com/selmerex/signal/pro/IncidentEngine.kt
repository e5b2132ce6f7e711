/*
 * Scores a tracking candidate by adding fixed points from eight factors. The total is then clamped
 * by identity strength and detection mode, and mapped to an incident tier. The factor map keeps
 * insertion order and is returned as is, beside the clamped score, so callers can see each
 * contribution. Example: S3 strength, 3 places, arrival in 8 minutes, seen at the previous place,
 * RSSI -65, 2 trips, FINDER and context 0 give 24+15+10+5+9+4+8+0 = 75. That is under the S3 cap
 * of 79, so the tier is CAUTION.
 */
package com.selmerex.signal.pro

import com.selmerex.signal.domain.SignatureClass

object IncidentEngine {
    fun score(input: ScoreInput): ScoreResult {
        val factors = linkedMapOf(
            "identity" to identityPoints(input.strength),
            "places" to placePoints(input.places),
            "timing" to timingPoints(input.arrivalWithinMinutes),
            "previous_place" to if (input.seenAtPreviousPlace) 5 else 0,
            "proximity" to proximityPoints(input.peakRssi),
            "trips" to tripPoints(input.trips),
            "class" to classPoints(input.deviceClass),
            "context" to input.placeContext.coerceIn(-5, 5),
        )
        val raw = factors.values.sum()
        // The raw sum ranges from -2 (only the proximity and class floors plus context -5) to 100,
        // so cap must floor it at 0 as well as limit it.
        val capped = cap(raw, input.strength, input.mode)
        return ScoreResult(capped, tier(capped, input.strength, input.mode), factors)
    }

    fun tier(score: Int, strength: IdentityStrength, mode: DetectionMode): IncidentTier {
        // Re-clamps so that a caller passing an unclamped score still gets a tier consistent with
        // strength and mode. Because LIVE and S3 both cap at 79, only S4 outside live mode can
        // reach DANGER.
        val safe = cap(score, strength, mode)
        return when {
            safe >= 80 -> IncidentTier.DANGER
            safe >= 60 -> IncidentTier.CAUTION
            safe >= 40 -> IncidentTier.NOTE
            else -> IncidentTier.OBSERVE
        }
    }

    /**
     * Null and any class not listed here get 1 point.
     */
    fun classPoints(sc: SignatureClass?): Int = when (sc) {
        SignatureClass.FINDER -> 8
        SignatureClass.WEARABLE, SignatureClass.AUDIO, SignatureClass.GLASSES -> 4
        SignatureClass.LAW_ENFORCEMENT, SignatureClass.DRONE, SignatureClass.BODYWORN, SignatureClass.VEHICLE, SignatureClass.SURVEILLANCE -> 6
        SignatureClass.HEALTH, SignatureClass.PHONE -> 2
        else -> 1
    }

    private fun identityPoints(strength: IdentityStrength): Int = when (strength) {
        IdentityStrength.S4 -> 30
        IdentityStrength.S3 -> 24
        IdentityStrength.S2 -> 14
        IdentityStrength.S1 -> 6
        IdentityStrength.S0 -> 0
    }

    private fun placePoints(places: Int): Int = when {
        places >= 4 -> 20
        places == 3 -> 15
        places == 2 -> 10
        else -> 0
    }

    private fun timingPoints(minutes: Int?): Int = when {
        minutes != null && minutes <= 10 -> 10
        minutes != null && minutes <= 30 -> 6
        else -> 0
    }

    private fun proximityPoints(rssi: Int): Int = when {
        rssi >= -60 -> 12
        rssi >= -70 -> 9
        rssi >= -80 -> 5
        else -> 2
    }

    private fun tripPoints(trips: Int): Int = when {
        trips >= 4 -> 10
        trips == 3 -> 7
        trips == 2 -> 4
        else -> 0
    }

    /**
     * Floors at 0 and takes the smallest ceiling. For example, S2 in LIVE mode caps at min(59, 79)
     * = 59, so tier can give at most NOTE.
     */
    private fun cap(score: Int, strength: IdentityStrength, mode: DetectionMode): Int {
        val strengthCap = when (strength) {
            IdentityStrength.S4 -> 100
            IdentityStrength.S3 -> 79
            IdentityStrength.S2 -> 59
            IdentityStrength.S1 -> 39
            IdentityStrength.S0 -> 25
        }
        val liveCap = if (mode == DetectionMode.LIVE) LIVE_CAP else 100
        return score.coerceAtLeast(0).coerceAtMost(100).coerceAtMost(strengthCap).coerceAtMost(liveCap)
    }

    private const val LIVE_CAP = 79
}
