package com.selmerex.signal.ui

import android.net.Uri

/** Reads the settings file at [uri] as UTF-8 text. */
internal class SettingsTextReader(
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
