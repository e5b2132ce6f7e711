package com.selmerex.signal.data.apex

/** Per-id record of the latest seen alert version. */
interface ApexAlertCursor {
    /** The latest version recorded for [id], or null if this alert was never seen. */
    fun lastVersion(id: String): Long?

    /** Record [alert] as the latest for [id], or clear it (null). */
    fun setLatest(id: String, alert: ApexAlert?)

    /** Record [version] as the latest for [id]. */
    fun setVersion(id: String, version: Long)
}
