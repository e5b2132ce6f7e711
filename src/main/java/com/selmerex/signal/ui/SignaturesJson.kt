/*
 * Returns the view model's signature pack as a JSON string.
 */
package com.selmerex.signal.ui

suspend fun signaturesJson(model: SignalViewModel): String = model.signaturePackJson()
