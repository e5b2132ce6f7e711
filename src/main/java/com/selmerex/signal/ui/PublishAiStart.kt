/*
 * Reports that an AI export has started, at 16% progress, with the caller's message.
 */
package com.selmerex.signal.ui

suspend fun publishAiStart(model: SignalViewModel, msg: String) {
    model.publishExport(0.16f, msg)
}
