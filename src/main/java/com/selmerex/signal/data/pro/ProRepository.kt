package com.selmerex.signal.data.pro

/**
 * This is in seconds, unlike the millisecond grace constant below.
 */
private const val WORKER_READ_TIMEOUT_SECONDS = 3L

/** Grace period, in milliseconds, for a warm snapshot. */
private const val SNAPSHOT_WARM_GRACE_MS = 20_000L

/** Labels of the declared places. */
val DECLARED_PLACE_LABELS: Set<String> = setOf("Home", "Office")
