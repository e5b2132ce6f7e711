package com.selmerex.signal.ui

import android.net.Uri

/** Reads the signatures file at [uri] as UTF-8 text. */
internal class SignaturesTextReader(
    private val model: SignalViewModel,
    private val uri: Uri,
) {
    /**
     * A null stream throws IllegalStateException, and use closes the stream after reading.
     */
    fun read(): String =
        model.app.contentResolver.openInputStream(uri)?.use { it.readBytes().decodeToString() }
            ?: throw IllegalStateException("Could not read that file.")
}
