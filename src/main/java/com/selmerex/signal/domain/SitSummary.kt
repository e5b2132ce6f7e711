package com.selmerex.signal.domain

import kotlinx.serialization.Serializable

/**
 * A sit: a named recording window from [startAt] to [endAt] (null while it is still open), with
 * the counts of what it heard once closed.
 */
@Serializable
data class SitSummary(
    val id: String,
    val name: String,
    val startAt: Long,
    val endAt: Long? = null,
    val wifi: Int = 0,
    val ble: Int = 0,
    /** Radios that matched a signature. */
    val signatures: Int = 0,
    /** Length of the operator path, metres. */
    val pathM: Double = 0.0,
)
