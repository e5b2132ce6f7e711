/*
 * Writes signature JSON to a content URI the user picked.
 */
package com.selmerex.signal.ui

import android.net.Uri

suspend fun writeSignaturesJson(model: SignalViewModel, uri: Uri, json: String) {
    // A null stream raises an error with a user-facing message.
    model.app.contentResolver.openOutputStream(uri)?.use { it.write(json.toByteArray()) }
        ?: error("Could not write to the location you picked.")
}
