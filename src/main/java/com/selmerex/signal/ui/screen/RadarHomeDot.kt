package com.selmerex.signal.ui.screen

/** One blip on the home radar. */
data class RadarHomeDot(
    val hash: String,
    val label: String,
    val personName: String?,
    val rssi: Int,
    val color: RadarDotColor,
    val tappable: Boolean,
)
