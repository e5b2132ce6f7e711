package com.selmerex.signal.pro

/**
 * Modalità di rilevamento pro.
 */
enum class DetectionMode {
    /** Il device è fisicamente vicino al telefono adesso. */
    LIVE,

    /** Il device segue l'utente in posti diversi. */
    CROSS_PLACE,
}
