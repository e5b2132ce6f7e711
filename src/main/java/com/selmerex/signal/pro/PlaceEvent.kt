/*
 * Arrival or departure notice, each carrying the visit it concerns.
 */
package com.selmerex.signal.pro

sealed interface PlaceEvent {
    data class Arrived(val visit: PlaceVisit) : PlaceEvent
    data class Left(val visit: PlaceVisit) : PlaceEvent
}
