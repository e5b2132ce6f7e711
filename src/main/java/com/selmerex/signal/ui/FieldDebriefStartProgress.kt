/*
 * Publishes export progress of 0.18 with the given message through the view model.
 */
package com.selmerex.signal.ui

internal class FieldDebriefStartProgress(
    private val model: SignalViewModel,
    private val msg: String,
) {
    suspend operator fun invoke() {
        model.publishExport(0.18f, msg)
    }
}
