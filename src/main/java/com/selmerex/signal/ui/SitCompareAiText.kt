package com.selmerex.signal.ui

import com.selmerex.signal.domain.SitDiff
import com.selmerex.signal.domain.SitDiffPrompt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// SIT-compare AI prompt text (pure SitDiffPrompt build, no file I/O).
internal suspend fun SignalViewModel.sitCompareAiText(thisSide: SitDiff.Side, second: SitDiff.Side): String =
    withContext(Dispatchers.IO) { SitDiffPrompt.build(thisSide, second, app.config.settings.demoMode) }
