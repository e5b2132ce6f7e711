package com.selmerex.signal.apex

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selmerex.signal.SignalApp
import com.selmerex.signal.data.apex.ApexActivationFlow
import com.selmerex.signal.data.apex.ApexActivationState
import com.selmerex.signal.data.apex.ApexConfig
import com.selmerex.signal.data.apex.ApexDevice
import com.selmerex.signal.stubs.StubApexServer
import com.selmerex.signal.stubs.StubSignalApp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = StubSignalApp::class)
class ApexActivationTest {
    private val app = ApplicationProvider.getApplicationContext<SignalApp>()
    private val server = (app as StubSignalApp).apexServer
    private val device = ApexDevice("Pixel", "Pixel", "15", "1.0.18")

    @After fun stop() = server.stop()

    @Test
    fun activateStoresTokenAndErrorsMapToText() = runBlocking {
        var localPro: Boolean? = null
        val flow = ApexActivationFlow(app.apex, enableLocalPro = { localPro = it })
        server.codes += "CODE-1"
        server.config = ApexConfig(heartbeatSeconds = 60, fieldTool = true)

        assertEquals(ApexActivationState.Active("client-1"), flow.activate(" CODE-1 ", device))
        assertEquals(true, localPro)
        assertEquals("client-1", app.apex.credentials()?.clientId)
        assertTrue(app.apexFeatures.features.value.fieldTool)

        // 409 (used code), 400 (unknown code), 429; a failed re-activation keeps the stored one.
        val used = flow.activate("CODE-1", device) as ApexActivationState.Error
        assertEquals("That activation code is invalid, has expired, or was already used.", used.message)
        assertEquals(used, flow.activate("NOPE", device))
        server.rateLimited = true
        assertEquals(ApexActivationState.Error("Too many attempts. Wait a moment and try again."), flow.activate("X", device))
        assertEquals(true, localPro)

        assertEquals(ApexActivationState.NotActivated, flow.deactivate())
        assertEquals(false, localPro)
        assertEquals(null, app.apex.credentials())
        assertEquals(ApexActivationState.Error("Enter the activation code from SELMEREX."), flow.activate("  ", device))
    }
}
