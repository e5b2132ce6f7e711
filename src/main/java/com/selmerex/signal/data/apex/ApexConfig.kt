package com.selmerex.signal.data.apex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Server-owned collector config. */
@Serializable
data class ApexConfig(
    @SerialName("heartbeat_seconds") val heartbeatSeconds: Int,
    @SerialName("field_tool") val fieldTool: Boolean = false,
    @SerialName("open_dashboard") val openDashboard: Boolean = false,
)
