/*
 * Writes text as UTF-8 bytes to a content URI; a null stream throws IllegalStateException.
 */
package com.selmerex.signal.ui

import android.content.Context
import android.net.Uri

internal fun writeSitText(app: Context, uri: Uri, text: String) {
    val stream = app.contentResolver.openOutputStream(uri) ?: error("Could not open the selected location")
    // use closes the stream even when the write throws.
    stream.use { it.write(text.toByteArray()) }
}
