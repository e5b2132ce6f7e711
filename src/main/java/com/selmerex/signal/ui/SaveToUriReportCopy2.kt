package com.selmerex.signal.ui

/**
 * Same pass-through as saveToUriReportCopy1: done and total go to reportCopy.
 */
internal suspend fun SignalViewModel.saveToUriReportCopy2(
    done: Long,
    total: Long,
) = reportCopy(done, total)
