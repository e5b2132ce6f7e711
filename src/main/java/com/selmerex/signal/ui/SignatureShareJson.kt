package com.selmerex.signal.ui

/** Build the signature pack JSON for sharing. */
internal suspend fun SignalViewModel.signatureShareJson(): String = signaturePackJson()
