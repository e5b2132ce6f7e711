package com.selmerex.signal.data.apex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Device identity: label, model, Android version and app version. */
@Serializable
data class ApexDevice(
    val label: String,
    val model: String,
    val android: String,
    @SerialName("app_version") val appVersion: String,
)
