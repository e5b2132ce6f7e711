package com.selmerex.signal.data.apex

/**
 * Pro‑tier sync surface.
 */
interface ProSync {
    /**
     * start and stop have no default body, so every implementation must supply both, unlike the
     * request hooks below.
     */
    fun start()
    fun stop()

    /** Deliver latest deltas. */
    fun requestSync()

    /** Keep‑alive; no-op by default. */
    fun requestHeartbeat() {}

    /** Radar: snapshot request; no-op by default. */
    fun requestRadarSnapshot() {}

    /** Radar: known hashes request; no-op by default. */
    fun requestRadarKnown() {}

    /** Radar: groups request; no-op by default. */
    fun requestRadarGroups() {}
}
