package com.selmerex.signal.data.apex

/** Per-client record of the latest seen alert version. */
interface ApexAlertCursor {
    /** The latest version recorded for [clientId], or null if none was recorded. */
    fun lastVersion(clientId: String): Long?

    /** Record [alert] as the latest for [clientId], or clear it (null). */
    fun setLatest(clientId: String, alert: ApexAlert?)

    /** Record [version] as the latest for [clientId]. */
    fun setVersion(clientId: String, version: Long)
}
