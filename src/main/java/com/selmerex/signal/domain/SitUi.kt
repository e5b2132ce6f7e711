package com.selmerex.signal.domain

/**
 * The sits as the Reports tab shows them: the [open] one (null when none is recording), the
 * saved ones newest first, the two picked for export and compare, and the operator [path] of the
 * open or newest sit with the radios' [dots] on it.
 */
data class SitUi(
    val open: SitSummary? = null,
    val saved: List<SitSummary> = emptyList(),
    val picked: List<String> = emptyList(),
    val path: List<GpsSample> = emptyList(),
    val dots: List<SitPathPlot.Dot> = emptyList(),
)
