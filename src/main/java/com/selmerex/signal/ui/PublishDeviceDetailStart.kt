/*
 * Reports that a device detail export has started, at 20% progress, with the caller's message.
 */
package com.selmerex.signal.ui

suspend fun publishDeviceDetailStart(model: SignalViewModel, msg: String) {
    model.publishExport(0.2f, msg)
}
