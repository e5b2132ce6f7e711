/*
 * Stand-in set-up for the tests and the start command: the app itself, with the stand-in
 * AndroidKeyStore provider installed and its own stand-in Apex server started on a free loopback
 * port, the Apex base-URL setting pointed at that server before the app creates its objects.
 * (A free port rather than ApexBaseUrl.DebugDefault's 8794, so runs side by side never collide.)
 */
package com.selmerex.signal.stubs

import com.selmerex.signal.SignalApp

class StubSignalApp : SignalApp() {
    lateinit var apexServer: StubApexServer
        private set

    override fun onCreate() {
        StubAndroidKeyStore.install()
        apexServer = StubApexServer(port = 0).start()
        getSharedPreferences(APEX_SETTINGS, MODE_PRIVATE).edit()
            .putString(KEY_APEX_BASE_URL, apexServer.baseUrl).commit()
        super.onCreate()
    }
}
