package com.selmerex.signal.ui

import com.selmerex.signal.data.apex.ApexAlert

/** State of the main screens; the fields below are the ones the radar home reads. */
data class SignalUi(
    /** The live display is paused. */
    val displayPaused: Boolean = false,
    /** The newest alert from the Apex feed. */
    val latestAlert: ApexAlert? = null,
)
