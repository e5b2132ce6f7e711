package com.selmerex.signal.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.selmerex.signal.SignalApp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** State and actions of the main screens, on top of [SignalApp]'s objects. */
class SignalViewModel(application: Application) : AndroidViewModel(application) {

    val app = application as SignalApp

    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val _acceptedDisclaimer = MutableStateFlow(prefs.getBoolean(KEY_DISCLAIMER, false))

    /** True once the user has accepted the start-up disclaimer; kept across starts. */
    val acceptedDisclaimer: StateFlow<Boolean> = _acceptedDisclaimer.asStateFlow()

    fun acceptDisclaimer() {
        prefs.edit().putBoolean(KEY_DISCLAIMER, true).apply()
        _acceptedDisclaimer.value = true
    }

    private companion object {
        const val PREFS = "signal_prefs"
        const val KEY_DISCLAIMER = "accepted_disclaimer"
    }
}
