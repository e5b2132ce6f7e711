package com.selmerex.signal.data

/** Deletes every file in the log directory and resets counters. */
internal suspend fun LogStore.clearStore(): Long {
    closeWriter()
    // A file that fails to delete is skipped, and clearing continues.
    dir.listFiles()?.forEach { runCatching { it.delete() } }
    index = 0
    lines = 0L
    generation.incrementAndGet()
    return 0L
}
