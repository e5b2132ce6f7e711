package com.selmerex.signal.ui

/**
 * Progress of the export running now ([active], [fraction] 0..1 and its [message]), and the
 * [notice] the last one ended with until the user dismisses it.
 */
data class ExportUi(
    val active: Boolean = false,
    val fraction: Float = 0f,
    val message: String = "",
    val notice: String? = null,
)
