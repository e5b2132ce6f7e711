/*
 * Stand-in set-up for the tests and the start command: the app itself, with the stand-in
 * AndroidKeyStore provider installed and the Apex base-URL setting pointed at the stand-in server
 * (ApexBaseUrl.DebugDefault) before the app creates its objects.
 */
package com.selmerex.signal.stubs

import com.selmerex.signal.SignalApp
import com.selmerex.signal.data.apex.ApexBaseUrl

class StubSignalApp : SignalApp() {
    override fun onCreate() {
        StubAndroidKeyStore.install()
        getSharedPreferences(APEX_SETTINGS, MODE_PRIVATE).edit()
            .putString(KEY_APEX_BASE_URL, ApexBaseUrl.DebugDefault).commit()
        super.onCreate()
    }
}
