package com.selmerex.signal.ui

import java.io.File

/** Write the settings pack JSON to the share file. */
internal suspend fun writeSettingsShare(file: File, json: String) {
    // Runs on the caller's dispatcher; overwrites the whole file as UTF-8.
    file.writeText(json)
}
