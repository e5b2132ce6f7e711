/*
 * Incident lifecycle states; IncidentPolicy.decide picks its handling branch from these.
 */
package com.selmerex.signal.pro

enum class IncidentStatus {
    OPEN,
    ACKNOWLEDGED,
    MINE,
    FALSE_ALARM,
    ALLOWLISTED,
    CLOSED,
}
