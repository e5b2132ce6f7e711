package com.selmerex.signal.pro

/**
 * Known takes precedence over all other verdicts; only Hit raises an alert.
 */
sealed interface RadarVerdict {
    /** Rien à signaler au lieu courant. */
    data object ExpectedHere : RadarVerdict

    /** Inconnu absolu (ou identité trop faible pour une alerte). */
    data object Unknown : RadarVerdict

    /** Reconnu au carnet : nom affiché, pas de "suspect". */
    data class Known(val name: String) : RadarVerdict

    /** Habituel mais ailleurs : le vrai signal pro. */
    data class Hit(val contextPlace: String, val visits: Int) : RadarVerdict
}
