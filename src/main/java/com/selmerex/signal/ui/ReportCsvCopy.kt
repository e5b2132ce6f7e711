package com.selmerex.signal.ui

/**
 * Forwards copy progress, done out of total, unchanged to reportCopy.
 */
internal suspend fun SignalViewModel.reportCsvCopy(
    done: Long,
    total: Long,
) = reportCopy(done, total)
