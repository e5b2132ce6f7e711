package com.selmerex.signal.pro

/**
 * Un lieu connu du radar : identifiant, libellé et type.
 */
data class RadarPlace(val id: String, val label: String, val kind: PlaceKind)
