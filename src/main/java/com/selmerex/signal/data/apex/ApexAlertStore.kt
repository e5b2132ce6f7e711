/*
 * Keeps a per-client alert version cursor and a single newest alert in a private SharedPreferences
 * file, and mirrors that alert in a StateFlow. The flow is seeded from storage at construction.
 * setLatest and clear write preferences with apply, which commits to disk asynchronously, and then
 * update the flow, so observers see the change at once.
 */
package com.selmerex.signal.data.apex

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persisted per-client version cursor plus the latest seen alert.
 *
 * [latest] is last seen, not read/acknowledged.
 */
class ApexAlertStore(private val prefs: SharedPreferences) : ApexAlertCursor {

    constructor(context: Context) : this(
        context.applicationContext.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE),
    )

    /**
     * Read from disk during construction, so a stored alert reappears after the process restarts.
     */
    private val _latest = MutableStateFlow(loadLatest())
    val latest: StateFlow<ApexAlert?> = _latest.asStateFlow()

    override fun lastVersion(clientId: String): Long? {
        // The contains check separates a client with no stored cursor (null) from a stored 0,
        // because getLong returns the 0L default in both cases.
        if (!prefs.contains(key(clientId))) return null
        return prefs.getLong(key(clientId), 0L)
    }

    override fun setVersion(clientId: String, version: Long) {
        prefs.edit().putLong(key(clientId), version).apply()
    }

    /** Persist or clear (null) the newest alert. */
    override fun setLatest(clientId: String, alert: ApexAlert?) {
        // clientId is not used, so every client shares one latest alert.
        if (alert == null) {
            prefs.edit()
                .remove(KEY_LATEST_ID)
                .remove(KEY_LATEST_VERSION)
                .remove(KEY_LATEST_LEVEL)
                .remove(KEY_LATEST_CREATED_AT)
                .apply()
            _latest.value = null
            return
        }
        prefs.edit()
            .putString(KEY_LATEST_ID, alert.id)
            .putLong(KEY_LATEST_VERSION, alert.version)
            .putString(KEY_LATEST_LEVEL, alert.level)
            .putLong(KEY_LATEST_CREATED_AT, alert.createdAt)
            .apply()
        _latest.value = alert
    }

    fun clear() {
        // Wipes every key in the file, including all clients' version cursors, not only the latest
        // alert.
        prefs.edit().clear().apply()
        _latest.value = null
    }

    private fun loadLatest(): ApexAlert? {
        // A missing id or level means no alert. A missing version or createdAt falls back to 0.
        val id = prefs.getString(KEY_LATEST_ID, null) ?: return null
        val level = prefs.getString(KEY_LATEST_LEVEL, null) ?: return null
        return ApexAlert(
            id = id,
            version = prefs.getLong(KEY_LATEST_VERSION, 0L),
            level = level,
            createdAt = prefs.getLong(KEY_LATEST_CREATED_AT, 0L),
        )
    }

    /**
     * For example, client "a1" is stored under "last_version_a1".
     */
    private fun key(clientId: String) = "$KEY_PREFIX$clientId"

    private companion object {
        const val PREFERENCES_FILE = "apex_alerts"
        const val KEY_PREFIX = "last_version_"
        const val KEY_LATEST_ID = "latest_id"
        const val KEY_LATEST_VERSION = "latest_version"
        const val KEY_LATEST_LEVEL = "latest_level"
        const val KEY_LATEST_CREATED_AT = "latest_created_at"
    }
}
