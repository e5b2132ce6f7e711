package com.selmerex.signal.ui

import com.selmerex.signal.domain.LogRadio

/** The log's radios for the family hint; [loaded] once a read has finished, even a failed one. */
data class FamilyLogSnap(
    val radios: List<LogRadio> = emptyList(),
    val loaded: Boolean = false,
)
