package com.selmerex.signal.data

import com.selmerex.signal.domain.PersistedConfig

import java.io.File

suspend fun ConfigStore.writeConfig(next: PersistedConfig) {
    // The temp file sits beside the target so the rename stays in one directory.
    val tmp = File(file.parentFile, "config.tmp")
    tmp.writeText(json.encodeToString(PersistedConfig.serializer(), next))
    // Copy the contents over when the rename fails.
    if (!tmp.renameTo(file)) {
        file.writeText(tmp.readText())
        tmp.delete()
    }
}
