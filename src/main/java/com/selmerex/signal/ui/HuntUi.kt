package com.selmerex.signal.ui

import com.selmerex.signal.domain.Hunt
import com.selmerex.signal.domain.RssiSample
import com.selmerex.signal.domain.Sighting

/**
 * The hunt screen's state ([HuntUiFactory]): whether a hunt runs, the hunted radio (null while it
 * is not heard), its title, the cue, the cue alerts given, its readings and when it was last heard.
 */
data class HuntUi(
    val active: Boolean = false,
    val device: Sighting? = null,
    val label: String = "",
    val cue: Hunt.Cue = Hunt.Cue.WAITING,
    val alerts: Int = 0,
    val history: List<RssiSample> = emptyList(),
    val lastSeen: Long = 0L,
)
