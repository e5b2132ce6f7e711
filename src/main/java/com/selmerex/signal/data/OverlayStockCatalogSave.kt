package com.selmerex.signal.data

import com.selmerex.signal.domain.PersistedConfig
import kotlinx.serialization.encodeToString
import java.io.File

internal suspend fun ConfigStore.saveOverlaidConfig(next: PersistedConfig) {
    // Write to a temp file first; copy its text over when the rename fails.
    val tmp = File(file.parentFile, "config.tmp")
    tmp.writeText(json.encodeToString(next)); if (!tmp.renameTo(file)) { file.writeText(tmp.readText()); tmp.delete() }
}
