package com.selmerex.signal.domain

/** Presence window from [start] to [end]; [end] may be null. */
data class PresenceSpan(val start: Long, var end: Long?)
