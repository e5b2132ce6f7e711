package com.selmerex.signal.ui.screen

/** One line of live status: its [text] and the [kind] of status it reports. */
data class RadarStatus(val text: String, val kind: RadarStatusKind)
