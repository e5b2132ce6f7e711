/*
 * Decides what a newly scored candidate does to its existing incident: create a new one, update
 * it, escalate it, or suppress the alert. The candidate's tier is first limited for live mode,
 * then the incident's status picks a branch. MINE and ALLOWLISTED always suppress. FALSE_ALARM,
 * CLOSED and ACKNOWLEDGED come back only after a suppression time, a new place, or a day since the
 * last sighting. The class holds no state besides the two cooldowns and returns new incident
 * values inside each Decision.
 */
package com.selmerex.signal.pro

import java.util.UUID

/**
 * Cooldowns are in milliseconds: two hours between repeat alerts on non-DANGER open incidents, and
 * thirty minutes for DANGER.
 */
class IncidentPolicy(
    private val cautionCooldownMs: Long = 7_200_000L,
    private val dangerCooldownMs: Long = 1_800_000L,
) {
    fun decide(incident: ProIncident?, candidate: IncidentCandidate, now: Long, context: HitContext? = null): Decision {
        val tier = candidateTier(candidate)
        // With no prior incident, a new one is made only if the tier is at least NOTE.
        if (incident == null) return createOrSuppress(candidate, tier, now, context)
        return when (incident.status) {
            IncidentStatus.MINE,
            IncidentStatus.ALLOWLISTED,
            -> Decision.Suppress

            // A null suppressedUntil counts as 0, so the false-alarm mark stops blocking for any
            // non-negative now.
            IncidentStatus.FALSE_ALARM ->
                if (now < (incident.suppressedUntil ?: 0L)) Decision.Suppress else createOrSuppress(candidate, tier, now, context)

            // A closed incident is never merged; if revived, it goes through createOrSuppress and
            // gets a fresh id.
            IncidentStatus.CLOSED ->
                if (hasNewPlace(incident, candidate) || now - incident.lastAt >= DAY_MS) createOrSuppress(candidate, tier, now, context) else Decision.Suppress

            // After the same reopen test as CLOSED, an acknowledged incident is merged in place,
            // keeping its id and status.
            IncidentStatus.ACKNOWLEDGED ->
                if (hasNewPlace(incident, candidate) || now - incident.lastAt >= DAY_MS) {
                    acknowledgedDecision(incident, candidate, tier, now, context)
                } else {
                    Decision.Suppress
                }

            IncidentStatus.OPEN -> openDecision(incident, candidate, tier, now, context)
        }
    }

    /**
     * The check order matters. A higher tier, or a DANGER candidate bringing a new place even at
     * equal tier, escalates before the lower-tier suppress and the cooldown, so these alert
     * without waiting. Example: an open CAUTION incident last alerted 90 minutes ago plus a
     * CAUTION candidate is suppressed; at 120 minutes the same pair gives Update with true.
     */
    private fun openDecision(incident: ProIncident, candidate: IncidentCandidate, tier: IncidentTier, now: Long, context: HitContext?): Decision {
        if (tier > incident.tier) return Decision.Escalate(merge(incident, candidate, tier, now, context))
        if (tier == IncidentTier.DANGER && hasNewPlace(incident, candidate)) {
            return Decision.Escalate(merge(incident, candidate, tier, now, context))
        }
        if (tier < incident.tier) return Decision.Suppress
        // This line is reached only when the tiers are equal, so the incident's tier picks the
        // cooldown.
        val cooldown = if (incident.tier == IncidentTier.DANGER) dangerCooldownMs else cautionCooldownMs
        return if (now - incident.lastAlertAt >= cooldown) Decision.Update(merge(incident, candidate, tier, now, context), true) else Decision.Suppress
    }

    private fun acknowledgedDecision(incident: ProIncident, candidate: IncidentCandidate, tier: IncidentTier, now: Long, context: HitContext?): Decision = when {
        tier > incident.tier -> Decision.Escalate(merge(incident, candidate, tier, now, context))
        // An equal tier yields Update flagged true with no cooldown check, since getting here
        // already required a new place or a day's gap.
        tier == incident.tier -> Decision.Update(merge(incident, candidate, tier, now, context), true)
        else -> Decision.Suppress
    }

    /**
     * OBSERVE candidates never create incidents.
     */
    private fun createOrSuppress(candidate: IncidentCandidate, tier: IncidentTier, now: Long, context: HitContext?): Decision =
        if (tier >= IncidentTier.NOTE) Decision.Create(create(candidate, tier, now, context)) else Decision.Suppress

    private fun create(candidate: IncidentCandidate, tier: IncidentTier, now: Long, context: HitContext?): ProIncident = ProIncident(
        id = UUID.randomUUID().toString(),
        fingerprintHash = candidate.fingerprint?.hash,
        liveKey = candidate.liveKey,
        mode = candidate.mode,
        tier = tier,
        score = candidateScore(candidate),
        factors = candidate.score.factors,
        status = IncidentStatus.OPEN,
        firstAt = candidate.firstAt,
        lastAt = candidate.lastAt,
        lastAlertAt = now,
        places = candidate.places,
        createdAt = now,
        originPlaceId = context?.originPlaceId,
        originLabel = context?.originLabel,
        originVisits = context?.visits ?: 0,
    )

    /**
     * Keeps id, status, firstAt and createdAt from the incident. Places are joined and
     * deduplicated, with existing places first. Each origin field falls back to the stored value
     * when context, or that field, is null.
     */
    private fun merge(incident: ProIncident, candidate: IncidentCandidate, tier: IncidentTier, now: Long, context: HitContext?): ProIncident = incident.copy(
        tier = tier,
        score = candidateScore(candidate),
        factors = candidate.score.factors,
        lastAt = candidate.lastAt,
        lastAlertAt = now,
        places = (incident.places + candidate.places).distinct(),
        originPlaceId = context?.originPlaceId ?: incident.originPlaceId,
        originLabel = context?.originLabel ?: incident.originLabel,
        originVisits = context?.visits ?: incident.originVisits,
    )

    /**
     * Live candidates cannot exceed CAUTION, in step with the score cap below, so live incidents
     * never reach DANGER.
     */
    private fun candidateTier(candidate: IncidentCandidate): IncidentTier =
        if (candidate.mode == DetectionMode.LIVE) minOf(candidate.score.tier, IncidentTier.CAUTION) else candidate.score.tier

    private fun candidateScore(candidate: IncidentCandidate): Int =
        if (candidate.mode == DetectionMode.LIVE) candidate.score.score.coerceAtMost(LIVE_CAP) else candidate.score.score

    private fun hasNewPlace(incident: ProIncident, candidate: IncidentCandidate): Boolean =
        candidate.places.any { it !in incident.places }

    private companion object {
        const val LIVE_CAP = 79
        /**
         * One day in milliseconds, used as the reopen gap for CLOSED and ACKNOWLEDGED.
         */
        const val DAY_MS = 86_400_000L
    }
}
