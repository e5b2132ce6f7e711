/*
 * Converts radar domain state into the serializable APEX payloads and encodes them to JSON with
 * one shared configuration. buildSnapshot combines a place, its presence list, the stored
 * fingerprints and the routers into a RadarSnapshotPayload, lowercasing enum names and filling in
 * empty strings or defaults for missing values; encodeSnapshot then serializes the result.
 * buildGroups and encodeGroups do the same for group candidates. verdict supplies the wire string
 * for each verdict kind.
 */
package com.selmerex.signal.data.apex

import com.selmerex.signal.data.pro.ProFingerprint
import com.selmerex.signal.data.pro.RadarGroupCandidate
import com.selmerex.signal.data.pro.RouterPresence
import com.selmerex.signal.domain.SignatureClass
import com.selmerex.signal.pro.IdentityStrength
import com.selmerex.signal.pro.RadarPlace
import com.selmerex.signal.pro.RadarPresence
import com.selmerex.signal.pro.RadarVerdict
import java.util.Locale
import kotlinx.serialization.json.Json

/**
 * Builders for APEX sync payloads.
 *
 * The snapshot describes one place plus every device observed there, with its strength,
 * class, vendor, signal, presumed owner and [verdict]. Missing strength and class fall back
 * to the stored fingerprint, then to defaults.
 */
object RadarSyncPayloads {

    /**
     * With encodeDefaults and explicitNulls on, empty device or router lists and a null
     * registrationId are still written out, so the JSON always has every key.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = true
    }

    /**
     * Devices keep the order of presence, and each device's fingerprint is looked up by its hash.
     */
    fun buildSnapshot(
        place: RadarPlace?,
        presence: List<RadarPresence>,
        fingerprints: Map<String, ProFingerprint>,
        routers: List<RouterPresence> = emptyList(),
        capturedAt: Long,
        registrationId: String? = null,
    ): RadarSnapshotPayload? {
        // Without a place there is nothing to attach devices to, so callers must handle a null
        // result.
        if (place == null) return null
        // The label is trimmed first, so a label of only spaces becomes UNNAMED_PLACE.
        return RadarSnapshotPayload(
            placeId = place.id,
            placeLabel = place.label.trim().ifEmpty { UNNAMED_PLACE },
            placeKind = place.kind.name.lowercase(Locale.ROOT),
            capturedAt = capturedAt,
            registrationId = registrationId,
            devices = presence.map { p ->
                val fp = fingerprints[p.hash]
                // Presence values win over fingerprint values. If the presence strength is null
                // and no fingerprint matches, the strength is sent as "s0" and the class as
                // "other".
                RadarSnapshotDevice(
                    hash = p.hash,
                    strength = (p.strength ?: fp?.strength ?: IdentityStrength.S0)
                        .name.lowercase(Locale.ROOT),
                    deviceClass = (p.deviceClass ?: fp?.deviceClass ?: SignatureClass.OTHER)
                        .name.lowercase(Locale.ROOT),
                    vendor = p.vendor ?: "",
                    rssi = p.rssi,
                    personId = p.personId,
                    verdict = verdict(p.verdict),
                )
            },
            routers = routers.map {
                // Routers get no fingerprint fallback, and a missing vendor becomes an empty
                // string.
                RadarRouterPayload(hash = it.hash, vendor = it.vendor ?: "", rssi = it.rssi)
            },
        )
    }

    /**
     * The when has no else branch, so a new RadarVerdict case won't compile until it is mapped
     * here. Any data carried by Known or Hit is dropped.
     */
    fun verdict(verdict: RadarVerdict): String = when (verdict) {
        is RadarVerdict.Known -> "known"
        RadarVerdict.ExpectedHere -> "expected_here"
        is RadarVerdict.Hit -> "hit"
        RadarVerdict.Unknown -> "unknown"
    }

    /**
     * Encodes with the shared json instance, so nulls and defaults stay in the output.
     */
    fun encodeSnapshot(payload: RadarSnapshotPayload): String =
        json.encodeToString(RadarSnapshotPayload.serializer(), payload)

    /** Maps group candidates to their payload; class labels are capped at 80 chars, place labels at 200. */
    fun buildGroups(groups: List<RadarGroupCandidate>): RadarGroupsPayload =
        RadarGroupsPayload(
            groups = groups.map { g ->
                RadarGroupPayload(
                    key = g.key,
                    hashes = g.devices.map { d ->
                        RadarGroupDevicePayload(
                            hash = d.hash,
                            deviceClass = (d.deviceClass ?: SignatureClass.OTHER)
                                .name.lowercase(Locale.ROOT),
                            label = (d.deviceClass?.label() ?: "BLE device").take(80),
                        )
                    },
                    places = g.places.map { p ->
                        RadarGroupPlacePayload(
                            placeId = p.placeId,
                            placeLabel = p.label.take(200),
                            placeKind = p.kind,
                            visits = p.visits,
                        )
                    },
                    lastSeenAt = g.lastSeenAt,
                    provisional = g.provisional,
                )
            },
        )

    /**
     * Encodes with the same shared json settings as encodeSnapshot.
     */
    fun encodeGroups(payload: RadarGroupsPayload): String =
        json.encodeToString(RadarGroupsPayload.serializer(), payload)

    /**
     * Sent in place of a place label that is blank after trimming.
     */
    const val UNNAMED_PLACE = "Unnamed place"
}
