package com.selmerex.signal.ui

/**
 * Same pass-through as reportCsvCopy: done and total go to reportCopy.
 */
internal suspend fun SignalViewModel.reportJsonlCopy(
    done: Long,
    total: Long,
) = reportCopy(done, total)
