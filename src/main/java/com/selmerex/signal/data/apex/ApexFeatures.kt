package com.selmerex.signal.data.apex

/**
 * Current Apex-granted feature flags for this device. Deny-by-default: both flags
 * start false until explicitly granted.
 */
data class ApexFeatures(
    val fieldTool: Boolean = false,
    val openDashboard: Boolean = false,
)
