package com.selmerex.signal.data

import com.selmerex.signal.domain.PersistedConfig
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/** Seeds defaults when no config file exists or the saved one has no fleets.
 *  Otherwise applies patchBuiltIn and rewrites the file if that changed it.
 *  Unreadable files are replaced with defaults. */
internal suspend fun ConfigStore.loadConfig() {
    if (!file.exists()) {
        // The file is written before _config is set, so a write error leaves _config unchanged.
        val seeded = seed(); file.writeText(json.encodeToString(seeded)); _config.value = seeded; return
    }
    // Read and decode errors both land in onFailure.
    runCatching { json.decodeFromString<PersistedConfig>(file.readText()) }
        .onSuccess {
            if (it.fleets.isEmpty()) {
                val seeded = seed(); file.writeText(json.encodeToString(seeded)); _config.value = seeded
            } else {
                val patched = patchBuiltIn(it); _config.value = patched
                // An unchanged load leaves the file untouched.
                if (patched != it) file.writeText(json.encodeToString(patched))
            }
        }
        .onFailure {
            val seeded = seed(); file.writeText(json.encodeToString(seeded)); _config.value = seeded
        }
}
