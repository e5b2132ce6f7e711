/*
 * Turns protection-feature enums, score-factor keys, timestamps, place ids and fingerprint hashes
 * into the short English strings the screens show, and holds the consent wording. Every function
 * is pure and standalone, with no shared state. Callers supply the current time for relative ages
 * and a map of place labels for place names. Only the absolute timestamp format depends on the
 * device locale.
 */
package com.selmerex.signal.ui.screen.pro

import com.selmerex.signal.pro.DetectionMode
import com.selmerex.signal.pro.IdentityStrength
import com.selmerex.signal.pro.IncidentStatus
import com.selmerex.signal.pro.IncidentTier
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One string joined at compile time, so each piece must end with a space for the sentences to stay
 * separated.
 */
const val PRO_CONSENT_TEXT =
    "Protection keeps a local record of the places you visit, the Bluetooth devices seen there and the incidents it raises. " +
        "Evidence is kept for 30 days. With Protection on and this phone activated, the current radar snapshot (the current " +
        "place and the devices present there, including fingerprint hashes, signal, verdict and any personal person label) and " +
        "each incident (tier, score, times, places and events) are uploaded to your SELMEREX Apex dashboard under this device's " +
        "activation. The dashboard can pull back the known people and suppressed hashes you set. Raw MAC addresses are not " +
        "uploaded. You can delete the local data at any time, and SELMEREX can revoke the activation."

fun tierLabel(tier: IncidentTier): String = when (tier) {
    IncidentTier.OBSERVE -> "Observed"
    IncidentTier.NOTE -> "Note"
    IncidentTier.CAUTION -> "Caution"
    IncidentTier.DANGER -> "Danger"
}

fun modeLabel(mode: DetectionMode): String = when (mode) {
    DetectionMode.LIVE -> "Moving with you"
    DetectionMode.CROSS_PLACE -> "Across places"
}

fun statusLabel(status: IncidentStatus): String = when (status) {
    IncidentStatus.OPEN -> "Open"
    IncidentStatus.ACKNOWLEDGED -> "Acknowledged"
    IncidentStatus.MINE -> "Mine"
    IncidentStatus.FALSE_ALARM -> "Not a threat"
    IncidentStatus.ALLOWLISTED -> "Allowlisted"
    IncidentStatus.CLOSED -> "Closed"
}

/**
 * Only OPEN and ACKNOWLEDGED count as open; MINE, FALSE_ALARM, ALLOWLISTED and CLOSED all return
 * false.
 */
fun isProOpen(status: IncidentStatus): Boolean =
    status == IncidentStatus.OPEN ||
        status == IncidentStatus.ACKNOWLEDGED

fun strengthLabel(strength: IdentityStrength): String = when (strength) {
    IdentityStrength.S0 -> "No stable identity"
    IdentityStrength.S1 -> "Weak identity"
    IdentityStrength.S2 -> "Partial identity"
    IdentityStrength.S3 -> "Strong identity"
    IdentityStrength.S4 -> "Very strong identity"
}

/**
 * Unknown keys fall back to the key with underscores turned to spaces and the first letter
 * uppercased, so "signal_gap" reads "Signal gap".
 */
fun factorLabel(key: String): String = when (key) {
    "duration" -> "Time moving with you"
    "places" -> "Places in common"
    "timing" -> "Arrival timing"
    "proximity" -> "Closeness"
    "identity" -> "Identity strength"
    "stop" -> "Still with you after you stopped"
    "class" -> "Device type"
    "trail" -> "Distance travelled together"
    "trips" -> "Repeat trips"
    "previous_place" -> "Seen at the previous place"
    "context" -> "Place context"
    else -> key.replace('_', ' ').replaceFirstChar { it.uppercase() }
}

/**
 * A zero or negative timestamp means no fix, and a timestamp later than now is clamped to "just
 * now". Each band uses integer division, so 125_000 ms gives "2m ago".
 */
fun ageLabel(timestamp: Long, now: Long): String {
    if (timestamp <= 0L) return "no fix yet"
    val ms = (now - timestamp).coerceAtLeast(0L)
    return when {
        ms < 1_000L -> "just now"
        ms < 60_000L -> "${ms / 1_000}s ago"
        ms < 3_600_000L -> "${ms / 60_000}m ago"
        ms < 86_400_000L -> "${ms / 3_600_000}h ago"
        else -> "${ms / 86_400_000}d ago"
    }
}

fun timestampLabel(timestamp: Long): String {
    if (timestamp <= 0L) return "not recorded"
    // A new formatter is built on each call, which means month names follow the device's default
    // locale.
    return SimpleDateFormat("d MMM HH:mm", Locale.getDefault()).format(Date(timestamp))
}

fun placeLabelFor(placeId: String, labels: Map<String, String>): String {
    // A missing id and a blank stored label are told apart, giving "Place no longer stored" and
    // "Unnamed place" respectively.
    val label = labels[placeId] ?: return "Place no longer stored"
    return label.ifBlank { "Unnamed place" }
}

/**
 * Hashes shorter than 12 characters are returned whole.
 */
fun shortHash(hash: String): String = hash.take(12)
