package com.selmerex.signal.data.apex

import kotlinx.serialization.Serializable

/** Server alert feed. */
@Serializable
data class ApexAlertFeed(val version: Long, val alerts: List<ApexAlert> = emptyList())
