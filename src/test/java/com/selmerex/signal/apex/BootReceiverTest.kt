/*
 * Sends ACTION_BOOT_COMPLETED to the app in three states and checks what boot handling does in
 * each. Nothing happens when Protection was never asked for. A single activation reminder
 * notification appears when it was asked for but no credentials exist. A ScanService start follows
 * once permissions, activation and Protection are all in place. The states build on each other
 * inside one test, so their order matters.
 */
package com.selmerex.signal.apex

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selmerex.signal.SignalApp
import com.selmerex.signal.data.pro.ProPrefs
import com.selmerex.signal.radio.RadioPermissions
import com.selmerex.signal.radio.ScanService
import com.selmerex.signal.stubs.StubSignalApp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(application = StubSignalApp::class)
class BootReceiverTest {
    private val app = ApplicationProvider.getApplicationContext<SignalApp>()
    private val server = (app as StubSignalApp).apexServer
    private val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

    @After fun stop() { app.apexSync.stop(); server.stop() }

    /**
     * The broadcast is limited to the app's own package; idling the main looper delivers it, and
     * the 300 ms sleep gives any work that continues after delivery time to post its results.
     */
    private fun boot() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(300)
    }

    @Test
    fun bootStaysSilentRemindsWhenBlockedAndStartsWhenReady() {
        boot() // Protection never asked for: nothing happens.
        assertEquals(0, notifications.allNotifications.size)
        assertNull(shadowOf(app).nextStartedService)

        runBlocking { app.pro.flush() } // the store's start-up load mirrors itself into ProPrefs first
        ProPrefs.write(app, true, 2) // asked for, but no activation on this phone
        boot()
        await("reminder") { notifications.allNotifications.isNotEmpty() }
        assertEquals(
            "Protection needs activation. Open SELMEREX and enter your activation code.",
            notifications.allNotifications.single().extras.getString(Notification.EXTRA_TEXT),
        )

        shadowOf(app).grantPermissions(*RadioPermissions.required())
        activateAndEnable(app)
        // Drains every service start queued during activateAndEnable, so the check below can only
        // see a start made after the boot.
        while (shadowOf(app).nextStartedService != null) Unit // starts made before the boot
        boot()
        // peekNextStartedService leaves the queue intact while await polls it repeatedly.
        await("scan service") { shadowOf(app).peekNextStartedService()?.component?.className == ScanService::class.java.name }
    }
}
