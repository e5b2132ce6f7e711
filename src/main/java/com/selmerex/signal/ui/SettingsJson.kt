/*
 * Returns the view model's settings pack as a JSON string.
 */
package com.selmerex.signal.ui

suspend fun settingsJson(model: SignalViewModel): String = model.settingsPackJson()
