/*
 * Writes text as UTF-8 bytes to a content URI, throwing if no output stream opens.
 */
package com.selmerex.signal.ui

import android.net.Uri

private fun SignalViewModel.saveToUriWrite(uri: Uri, text: String) {
    val stream = app.contentResolver.openOutputStream(uri)
        ?: error("Could not open the selected location")
    stream.use { it.write(text.toByteArray()) }
}
