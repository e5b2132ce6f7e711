/*
 * Writes exported settings JSON to a user-chosen document location.
 */
package com.selmerex.signal.ui

import android.net.Uri

internal suspend fun SignalViewModel.writeSettingsJson(uri: Uri, json: String) {
    val stream = app.contentResolver.openOutputStream(uri)
        ?: throw IllegalStateException("Could not write to the location you picked.")
    // Closing through use still happens if the write throws; toByteArray encodes as UTF-8.
    stream.use { it.write(json.toByteArray()) }
}
