package com.selmerex.signal.apex

import com.selmerex.signal.SignalApp
import com.selmerex.signal.data.apex.ApexCredentials
import com.selmerex.signal.data.apex.KeystoreApexTokenStore
import com.selmerex.signal.stubs.StubSignalApp
import com.selmerex.signal.ui.PRO_CONSENT_VERSION
import kotlinx.coroutines.runBlocking

/**
 * Test code only: puts the app in the state a past Apex activation leaves. The stand-in Apex
 * server refuses every activation code, so tests that need the shell begin behind the gate this
 * way: the token is registered on the app's stand-in server and saved through the app's own
 * token store, with the consent the gate asked for; with [localPro], Protection is turned on as a
 * successful activation does.
 */
object PastActivation {
    fun plant(app: SignalApp, localPro: Boolean = false, token: String = "tok-1", clientId: String = "client-1"): String {
        (app as StubSignalApp).apexServer.tokens[token] = clientId
        KeystoreApexTokenStore(app).save(ApexCredentials(token, clientId, app.apexBaseUrl))
        app.pro.setConsent(PRO_CONSENT_VERSION, System.currentTimeMillis())
        if (localPro) app.pro.setEnabled(true)
        runBlocking { app.pro.flush() }
        return clientId
    }
}
