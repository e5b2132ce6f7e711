package com.selmerex.signal.data.apex

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persists the Apex-granted device flags and exposes them as a [StateFlow]
 * for in-process observers.
 *
 * Deny-by-default: both flags start false and remain false until a config
 * explicitly grants them.
 *
 * [clear] wipes persisted values and resets the in-process state to deny-by-default.
 */
class ApexFeatureStore(private val prefs: SharedPreferences) {

    /**
     * The application context keeps the store from holding a shorter-lived context.
     */
    constructor(context: Context) : this(
        context.applicationContext.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
    )

    /**
     * Reads persisted flags synchronously at construction.
     */
    private val _features = MutableStateFlow(load())
    val features: StateFlow<ApexFeatures> = _features.asStateFlow()

    fun apply(config: ApexConfig) {
        val next = ApexFeatures(config.fieldTool, config.openDashboard)
        if (next == _features.value) return // no-op on equal values: avoids redundant write + emission
        prefs.edit()
            .putBoolean(KEY_FIELD_TOOL, next.fieldTool)
            .putBoolean(KEY_OPEN_DASHBOARD, next.openDashboard)
            .apply()
        // The in-memory preferences already hold the new values when the flow emits, but disk
        // persistence from apply() is asynchronous and may not finish if the process dies.
        _features.value = next
    }

    /** Wipes persisted flags and resets state to deny-by-default. */
    fun clear() {
        prefs.edit().remove(KEY_FIELD_TOOL).remove(KEY_OPEN_DASHBOARD).apply()
        _features.value = ApexFeatures()
    }

    private fun load(): ApexFeatures = ApexFeatures(
        fieldTool = prefs.getBoolean(KEY_FIELD_TOOL, false),
        openDashboard = prefs.getBoolean(KEY_OPEN_DASHBOARD, false),
    )

    private companion object {
        const val PREFERENCES_FILE = "apex_features"
        // These key names are the stored identity; renaming one orphans saved grants and reads
        // back false.
        const val KEY_FIELD_TOOL = "field_tool"
        const val KEY_OPEN_DASHBOARD = "open_dashboard"
    }
}
