package com.selmerex.signal.data.apex

interface ApexTokenStore {
    /**
     * Null means no activation, and the default state() then reports Absent, never Unavailable.
     */
    fun load(): ApexCredentials?

    /** The activation, classified. */
    fun state(): ApexTokenState =
        load()?.let { ApexTokenState.Present(it) } ?: ApexTokenState.Absent

    fun save(credentials: ApexCredentials)

    /**
     * Removes the activation entirely.
     */
    fun clear()
}
