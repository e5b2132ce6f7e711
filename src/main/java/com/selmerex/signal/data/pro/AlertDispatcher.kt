package com.selmerex.signal.data.pro

import com.selmerex.signal.pro.DetectionMode
import com.selmerex.signal.pro.HitContext

/**
 * Presents each pending alert: cross-place hits with a hit context go through
 * the hit-alert callback when one is set, everything else through [ProRepository.onAlert].
 */
internal class AlertDispatcher(
    private val alerts: List<ProRepository.PendingAlert>,
    private val hitAlert: ((HitContext, String) -> Unit)?,
    private val repository: ProRepository,
) {

    fun dispatch() {
        // Each alert triggers exactly one callback, in list order.
        alerts.forEach { pending ->
            val incident = pending.incident
            // All three must hold. A cross-place incident lacking a hit or a hit-alert callback
            // goes to onAlert instead.
            if (incident.mode == DetectionMode.CROSS_PLACE &&
                pending.hit != null && hitAlert != null
            ) {
                hitAlert.invoke(
                    pending.hit,
                    // Falls back to the incident id when the fingerprint hash is absent.
                    incident.fingerprintHash ?: incident.id,
                )
            } else {
                repository.onAlert.invoke(incident)
            }
        }
    }
}
