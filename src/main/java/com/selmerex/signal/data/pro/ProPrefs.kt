package com.selmerex.signal.data.pro

import android.content.Context
import android.content.SharedPreferences

/**
 * Tiny persisted flag for the Pro tier. `enabled == true` only when Pro was
 * requested and the current consent version is on file.
 */
object ProPrefs {

    private const val FILE = "pro_prefs"
    private const val KEY_ENABLED = "pro_enabled"
    private const val KEY_REQUESTED = "pro_requested"
    private const val KEY_CONSENT_VERSION = "pro_consent_version"

    /**
     * Reads the stored flag. Only write recomputes it, and clear resets it to false.
     */
    fun enabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ENABLED, false)

    /** True once the user has asked for Pro. */
    fun requested(context: Context): Boolean =
        prefs(context).getBoolean(KEY_REQUESTED, false)

    /** The consent version recorded at opt-in; 0 = never consented. */
    fun consentVersion(context: Context): Int =
        prefs(context).getInt(KEY_CONSENT_VERSION, 0)

    /** True when the current consent version (2) is stored. */
    fun consentCurrent(context: Context): Boolean =
        consentVersion(context) == 2

    /** Persist the result of the consent flow. */
    fun write(context: Context, requested: Boolean, consentVersion: Int) {
        // All three keys go into one editor, so enabled cannot disagree with the requested and
        // consent values saved alongside it.
        prefs(context).edit()
            .putBoolean(KEY_REQUESTED, requested)
            .putInt(KEY_CONSENT_VERSION, consentVersion)
            // Enabled == requested AND the current version's consent on file.
            .putBoolean(
                KEY_ENABLED,
                requested && consentVersion == 2,
            )
            .apply()
    }

    /** Full reset of all Pro preferences. */
    fun clear(context: Context) {
        // This also drops the consent version, so consentCurrent reads false afterwards.
        prefs(context).edit().clear().apply()
    }

    /**
     * The application context is used, so callers may pass any context.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
}
