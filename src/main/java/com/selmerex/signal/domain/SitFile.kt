package com.selmerex.signal.domain

import kotlinx.serialization.Serializable

/**
 * A field-capture analysis file: its summary, the radios seen and the operator's GPS path.
 */
@Serializable
data class SitFile(
    val format: String = "selmerex-signal-sit",
    val formatVersion: Int = 1,
    val summary: SitSummary,
    val radios: List<SitRadio> = emptyList(),
    val operatorPath: List<GpsSample> = emptyList()
)
