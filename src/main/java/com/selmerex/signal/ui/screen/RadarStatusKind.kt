package com.selmerex.signal.ui.screen

/** The kind of state a [RadarStatus] reports. */
enum class RadarStatusKind {
    /**
     * Ordinals and values() follow this declaration order.
     */
    PAUSED,
    PROTECTION_OFF,
    HIT,
    CLEAR,
    NEARBY,
}
