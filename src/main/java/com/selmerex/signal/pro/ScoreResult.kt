package com.selmerex.signal.pro

/**
 * Data class equality compares score, tier and every factor entry.
 */
data class ScoreResult(
    val score: Int,
    val tier: IncidentTier,
    val factors: Map<String, Int>           // détail explicable par l'UI
)
