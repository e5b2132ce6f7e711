package com.selmerex.signal.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Build the settings pack JSON for sharing. */
internal suspend fun SignalViewModel.settingsShareJson(): String = withContext(Dispatchers.IO) { settingsPackJson() }
