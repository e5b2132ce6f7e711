package com.selmerex.signal.ui

import com.selmerex.signal.domain.SignatureCandidate

/**
 * The candidates screen: the log being read ([progress] 0..1), then the candidates or an error.
 * [ran] is true once an analysis has ended.
 */
data class CandidatesUi(
    val running: Boolean = false,
    val progress: Float = 0f,
    val items: List<SignatureCandidate> = emptyList(),
    val error: String? = null,
    val ran: Boolean = false,
)
