package com.selmerex.signal.data

import com.selmerex.signal.domain.Fleet
import com.selmerex.signal.domain.PersistedConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import java.io.File

/**
 * Merges [incoming] signatures into the user's: one with a known id replaces it, a new one is
 * added. Built-in signatures keep their shipped form, as at the next start. Saves, then publishes.
 */
internal suspend fun ConfigStore.importFleets(incoming: List<Fleet>) = lock.withLock {
    val current = _config.value
    val byId = incoming.associateBy { it.id }
    val merged = current.fleets.map { byId[it.id] ?: it } + incoming.filter { f -> current.fleets.none { it.id == f.id } }
    val next = patchBuiltIn(current.copy(fleets = merged))
    withContext(Dispatchers.IO) { saveImportedConfig(next) }
    _config.value = next
}

internal suspend fun ConfigStore.saveImportedConfig(next: PersistedConfig) {
    // Write to a temp file first; copy its text over when the rename fails.
    val tmp = File(file.parentFile, "config.tmp")
    tmp.writeText(json.encodeToString(next))
    // A successful rename moves the temp file away, so only the fallback deletes it.
    if (!tmp.renameTo(file)) { file.writeText(tmp.readText()); tmp.delete() }
}
