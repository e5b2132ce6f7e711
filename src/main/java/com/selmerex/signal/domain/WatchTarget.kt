package com.selmerex.signal.domain

import kotlinx.serialization.Serializable

/** A bookmarked radio: its [key], the user's [label] and [notes]. */
@Serializable
data class WatchTarget(
    val key: String,
    val label: String = "",
    val notes: String = "",
    /** Alert when this radio shows up. */
    val alert: Boolean = false,
    /** A bookmarked signature rather than one radio. */
    val fleetId: String? = null,
)
