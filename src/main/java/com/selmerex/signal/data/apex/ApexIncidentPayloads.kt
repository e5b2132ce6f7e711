package com.selmerex.signal.data.apex

import com.selmerex.signal.pro.IncidentStatus
import com.selmerex.signal.pro.ProIncident
import kotlinx.serialization.json.Json

/**
 * Pure mapping from the Pro [ProIncident] domain model onto the Apex wire
 * [ApexIncidentPayload] + its encoded JSON.
 *
 * Field mapping (Pro -> Apex):
 *  - id -> local_id, fingerprint_hash -> fingerprint_hash, mode, tier, score, factors, places
 *  - each distinct place id in incident.places is mapped to a label via
 *    [placeLabels] (falling back to "Unnamed place"). Every place carries the
 *    incident's aggregate first_at/last_at.
 *  - firstAt falls back to createdAt, then to 1 (never 0); incident_created is
 *    the first timeline entry.
 *  - an OPEN incident emits only the creation event; any other status emits an
 *    additional kind="incident_status" event.
 */
object ApexIncidentPayloads {

    /**
     * Decoding skips keys this model lacks; encoding writes every field, including defaults and
     * nulls.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = true
    }

    const val KIND_CREATED = "incident_created"
    const val KIND_STATUS = "incident_status"
    const val UNNAMED_PLACE = "Unnamed place"

    /**
     * Build the Apex wire payload for [incident]. [placeLabels] maps a Pro place
     * id (the entries of incident.places) to its display label.
     */
    fun build(
        incident: ProIncident,
        placeLabels: Map<String, String>,
    ): ApexIncidentPayload {
        // The > 0 checks send negative values to the fallback as well as zero.
        val firstAt = when {
            incident.firstAt > 0 -> incident.firstAt
            incident.createdAt > 0 -> incident.createdAt
            else -> 1L
        }
        // Clamped so lastAt is never before firstAt, e.g. firstAt 500 and lastAt 0 give lastAt
        // 500.
        val lastAt = maxOf(firstAt, incident.lastAt)

        // distinct keeps first-seen order, so a repeated place id yields one entry; a missing or
        // blank label falls back to UNNAMED_PLACE.
        val places = incident.places.distinct().map { id ->
            ApexIncidentPlace(
                label = placeLabels[id]?.trim()?.takeIf { it.isNotEmpty() } ?: UNNAMED_PLACE,
                firstAt = firstAt,
                lastAt = lastAt,
            )
        }

        val timeline = buildList {
            add(ApexIncidentEvent(at = firstAt, kind = KIND_CREATED))
            // The status event is stamped with lastAt, so it never precedes the creation event.
            if (incident.status != IncidentStatus.OPEN) {
                add(
                    ApexIncidentEvent(
                        at = lastAt,
                        kind = KIND_STATUS,
                        note = incident.status.name.lowercase(),
                    ),
                )
            }
        }

        // A null fingerprintHash is sent as an empty string, not null.
        return ApexIncidentPayload(
            localId = incident.id,
            fingerprintHash = incident.fingerprintHash ?: "",
            mode = incident.mode.name.lowercase(),
            tier = incident.tier.name.lowercase(),
            score = incident.score,
            factors = incident.factors,
            places = places,
            firstAt = firstAt,
            lastAt = lastAt,
            events = timeline,
            originPlaceId = incident.originPlaceId,
            originLabel = incident.originLabel,
            originVisits = incident.originVisits,
        )
    }

    fun encode(payload: ApexIncidentPayload): String =
        json.encodeToString(ApexIncidentPayload.serializer(), payload)

    fun decode(payload: String): ApexIncidentPayload =
        json.decodeFromString(ApexIncidentPayload.serializer(), payload)
}
