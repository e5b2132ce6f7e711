package com.selmerex.signal.domain

/** RSSI homing: turns the hunted radio's recent readings into a warmer/colder cue. */
object Hunt {

    /** What the hunt screen tells the user to do next. */
    enum class Cue(val text: String) {
        WAITING("Waiting for the first reading…"),
        WARMER("Warmer — keep going this way"),
        COLDER("Colder — turn around"),
        STEADY("Steady — try another direction"),
        STALE("No fresh reading — hold still"),
        LOST("Lost — the radio is no longer heard"),
    }

    /** Readings older than this behind the newest are not compared. */
    const val WINDOW_MS = 10_000L

    /** No reading for this long makes the cue [Cue.STALE]. */
    const val STALE_MS = 8_000L

    /** Change of the mean, in dB, that counts as warmer or colder. */
    const val STEP_DB = 3.0

    /**
     * The cue from [history] (oldest first): the mean of the newest three readings in the window
     * against the mean of the three before them. [lost] wins; no [lastSeen] or fewer than two
     * readings wait; a [lastSeen] older than [STALE_MS] is stale.
     */
    fun cue(history: List<RssiSample>, now: Long, lastSeen: Long?, lost: Boolean): Cue {
        if (lost) return Cue.LOST
        if (lastSeen == null) return Cue.WAITING
        if (now - lastSeen > STALE_MS) return Cue.STALE
        val recent = history.filter { Rssi.measured(it.rssi) && it.at >= lastSeen - WINDOW_MS }
        if (recent.size < 2) return Cue.WAITING
        val newer = recent.takeLast(minOf(3, recent.size / 2 + recent.size % 2))
        val older = recent.dropLast(newer.size).takeLast(3)
        val delta = newer.map { it.rssi }.average() - older.map { it.rssi }.average()
        return when {
            delta >= STEP_DB -> Cue.WARMER
            delta <= -STEP_DB -> Cue.COLDER
            else -> Cue.STEADY
        }
    }
}
