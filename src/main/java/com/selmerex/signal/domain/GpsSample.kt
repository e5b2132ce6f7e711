package com.selmerex.signal.domain

import kotlinx.serialization.Serializable

/** A location fix at [at] (epoch ms); [rssi] is the radio's strength there, 0 when not measured. */
@Serializable
data class GpsSample(val at: Long, val lat: Double, val lon: Double, val rssi: Int = 0)

/** One RSSI reading at [at] (epoch ms). */
data class RssiSample(val at: Long, val rssi: Int)
