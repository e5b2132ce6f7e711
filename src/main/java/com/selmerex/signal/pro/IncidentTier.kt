/*
 * Ordered severity levels; declaration order drives comparisons, from OBSERVE lowest to DANGER
 * highest.
 */
package com.selmerex.signal.pro

enum class IncidentTier {
    OBSERVE,
    NOTE,
    CAUTION,
    DANGER,
}
