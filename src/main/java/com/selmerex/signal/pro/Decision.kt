package com.selmerex.signal.pro

/**
 * Result for an incident. Only Update carries an alert flag, and Suppress carries no incident.
 */
sealed interface Decision {
    /** Nuovo incident. */
    data class Create(val incident: ProIncident) : Decision

    /** Incident esistente in escalation. */
    data class Escalate(val incident: ProIncident) : Decision

    /** Incident aggiornato; [alert] indica se notificare. */
    data class Update(val incident: ProIncident, val alert: Boolean) : Decision

    /** Nessuna azione. */
    object Suppress : Decision
}
