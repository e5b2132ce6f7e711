package com.selmerex.signal.data.apex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Control block sent by the Apex server: an optional snapshot request and whether
 * known state should be refreshed.
 */
@Serializable
data class ApexControl(
    @SerialName("snapshot_request") val snapshotRequest: ApexSnapshotRequest? = null,
    @SerialName("refresh_known") val refreshKnown: Boolean = false,
)
