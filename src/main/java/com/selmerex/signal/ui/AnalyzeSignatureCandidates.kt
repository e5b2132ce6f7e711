package com.selmerex.signal.ui

import com.selmerex.signal.domain.LogRadio
import com.selmerex.signal.domain.SignatureCandidates
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Analyze the radios against the configured fleets for signature candidates. */
internal suspend fun SignalViewModel.analyzeSignatureCandidates(radios: List<LogRadio>) =
    withContext(Dispatchers.Default) { SignatureCandidates.analyze(radios, app.config.fleets) }
