package com.selmerex.signal.ui.screen

/** Visual class of a radar blip. */
enum class RadarDotColor { KNOWN, HIT, HERE, UNKNOWN }
