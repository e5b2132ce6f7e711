package com.selmerex.signal.data.apex

/**
 * Apex base URL resolution.
 *
 * [value] resolves to [Production]; [DebugDefault] is the local debug endpoint.
 */
object ApexBaseUrl {
    const val Production: String = "https://api.apex-service.example"
    /**
     * Cleartext, so allowedForRelease rejects it.
     */
    const val DebugDefault: String = "http://127.0.0.1:8794"

    /**
     * Always returns Production; DebugDefault is never chosen here.
     */
    val value: String
        get() = Production

    /** True when [url] is an http:// (cleartext) URL. */
    fun isCleartext(url: String): Boolean = url.trim().startsWith("http://", ignoreCase = true)

    /** Release endpoints must be https. */
    fun allowedForRelease(url: String): Boolean = url.trim().startsWith("https://", ignoreCase = true)
}
