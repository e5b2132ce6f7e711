/*
 * One stay at a place; leftAt stays null while ongoing.
 */
package com.selmerex.signal.pro

data class PlaceVisit(
    val placeKey: String,
    val lat: Double,
    val lon: Double,
    val arrivedAt: Long,
    val leftAt: Long?,
)
