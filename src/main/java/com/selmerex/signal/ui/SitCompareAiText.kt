package com.selmerex.signal.ui

import com.selmerex.signal.domain.SitDiff
import com.selmerex.signal.domain.SitDiffPrompt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// SIT-compare AI prompt text (pure SitDiffPrompt build, no file I/O).
internal suspend fun SignalViewModel.sitCompareAiText(first: SitDiff.Side, second: SitDiff.Side): String =
    withContext(Dispatchers.IO) { SitDiffPrompt.build(first, second, app.config.settings.demoMode) }
