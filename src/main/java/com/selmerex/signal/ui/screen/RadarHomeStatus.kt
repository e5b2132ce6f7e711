package com.selmerex.signal.ui.screen

/** ARGB colours for unknown dots, banded by signal strength. */
const val RADAR_UNKNOWN_NEAR_ARGB: Long = 0xFF3DFF9A
const val RADAR_UNKNOWN_MID_ARGB: Long = 0xFFFFB020
const val RADAR_UNKNOWN_FAR_ARGB: Long = 0xFFB6BEC8
const val RADAR_UNKNOWN_DISTANT_ARGB: Long = 0xFF8A93A0

/**
 * Each band's lower bound is inclusive. For example, -55 is near, -56 is mid, -85 is far and -86
 * is distant.
 */
fun radarUnknownArgb(rssi: Int): Long =
    when {
        rssi >= -55 -> RADAR_UNKNOWN_NEAR_ARGB
        rssi >= -70 -> RADAR_UNKNOWN_MID_ARGB
        rssi >= -85 -> RADAR_UNKNOWN_FAR_ARGB
        else -> RADAR_UNKNOWN_DISTANT_ARGB
    }

/** Single status line describing what the current snapshot means. */
fun radarStatus(state: RadarHomeState, protectionOn: Boolean, paused: Boolean): RadarStatus {
    val hits = state.dots.count { it.color == RadarDotColor.HIT }
    // Branch order is the priority. Paused beats protection off, which beats any hits. The empty
    // check only runs once hits is zero.
    return when {
        paused -> RadarStatus(
            text = "Display paused",
            kind = RadarStatusKind.PAUSED,
        )
        !protectionOn -> RadarStatus(
            text = "Protection off · activate in the menu",
            kind = RadarStatusKind.PROTECTION_OFF,
        )
        hits == 1 -> RadarStatus(
            text = "Possible follower",
            kind = RadarStatusKind.HIT,
        )
        hits > 1 -> RadarStatus(
            text = "$hits possible followers",
            kind = RadarStatusKind.HIT,
        )
        state.dots.isEmpty() -> RadarStatus(
            text = "All clear · no devices nearby",
            kind = RadarStatusKind.CLEAR,
        )
        else -> RadarStatus(
            text = "No known follower · ${state.dots.size} nearby",
            kind = RadarStatusKind.NEARBY,
        )
    }
}

/** One descriptive sentence for the whole display, for the screen reader. */
fun radarA11yDescription(
    state: RadarHomeState,
    protectionOn: Boolean,
    paused: Boolean,
    placeLabel: String?,
): String {
    val status = radarStatus(state, protectionOn, paused)
    // This trims and falls back to "Offline" the same way as the state's own label and
    // placeChipLabel.
    val place = placeLabel?.trim()?.takeIf { it.isNotEmpty() } ?: "Offline"
    val known = state.dots.count { it.color == RadarDotColor.KNOWN }
    val hits = state.dots.count { it.color == RadarDotColor.HIT }
    return buildString {
        append("Radar. ")
        append(place)
        append(". ")
        val nearby = state.dots.size
        // Zero reads as "0 devices nearby"; only exactly one uses the singular.
        append(if (nearby == 1) "1 device nearby" else "$nearby devices nearby")
        if (known > 0) append(", $known known")
        if (hits == 1) append(", 1 possible follower")
        if (hits > 1) append(", $hits possible followers")
        append(". ")
        append(status.text)
        // Status texts carry no final period. A full result reads: "Radar. Home. 3 devices nearby,
        // 1 known, 1 possible follower. Possible follower."
        append('.')
    }
}

/** Hash of the follower dot with the strongest signal, or null if there is none. */
fun nearestHitHash(state: RadarHomeState): String? =
    state.dots.filter { it.color == RadarDotColor.HIT }.maxByOrNull { it.rssi }?.hash

/** Place chip text; "Offline" when no place label is known. */
fun placeChipLabel(state: RadarHomeState): String =
    state.placeLabel ?: "Offline"
