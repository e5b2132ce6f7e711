package com.selmerex.signal.apex

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selmerex.signal.MainActivity
import com.selmerex.signal.SignalApp
import com.selmerex.signal.alert.GuardAlertActivity
import com.selmerex.signal.data.apex.RadarKnownPayload
import com.selmerex.signal.data.apex.RadarKnownPerson
import com.selmerex.signal.data.pro.ProFingerprint
import com.selmerex.signal.data.pro.RadarGroupBuilder
import com.selmerex.signal.pro.IdentityStrength
import com.selmerex.signal.pro.LocalRegular
import com.selmerex.signal.pro.PlaceKind
import com.selmerex.signal.radio.RadioPermissions
import com.selmerex.signal.stubs.StubSignalApp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Waits up to 10 s for [done], letting the main looper run. */
internal fun await(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Puts [app] behind the gate as a past activation left it, with Protection on; returns the client id. */
internal fun activateAndEnable(app: SignalApp): String {
    runBlocking { app.config.update { it.copy(settings = it.settings.copy(tagLocation = true)) } }
    return PastActivation.plant(app, localPro = true)
}

@RunWith(AndroidJUnit4::class)
@Config(application = StubSignalApp::class)
class ApexSyncTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<SignalApp>()
    private val server = (app as StubSignalApp).apexServer

    @After fun stop() {
        app.apexSync.stop(); server.stop()
        app.getSharedPreferences("signal_prefs", 0).edit().clear().commit()
    }

    @Test
    fun radarGroupsPastTheCapKeepTheLargest() {
        // Twelve pairs and one trio whose hashes sort last, each at a declared and a learned place of its own.
        val groups = (0..12).map { g -> if (g == 12) listOf("z1", "z2", "z3") else listOf("a${g}x", "a${g}y") }
        val regulars = groups.flatMapIndexed { g, hashes -> hashes.flatMap { h -> listOf("d$g", "l$g").map { LocalRegular(it, h, 3, PlaceKind.LEARNED) } } }
        val fingerprints = groups.flatten().associateWith { ProFingerprint(it, IdentityStrength.S3, it, null, false, false, 0L, 1L) }
        val built = RadarGroupBuilder.build(regulars, emptyList(), groups.indices.associate { "d$it" to PlaceKind.DECLARED }, fingerprints, emptyMap())
        assertEquals(RadarGroupBuilder.MAX_GROUPS, built.size)
        assertTrue(built.any { it.devices.size == 3 })
    }

    @Test
    fun syncRoundAlertOpensGuardScreenThenForbiddenAndRevoked() {
        server.known = RadarKnownPayload(listOf(RadarKnownPerson("p1", "Ana", listOf("hash-1"))))
        val alert = server.postAlert("danger")
        val clientId = activateAndEnable(app)
        assertTrue(app.pro.enabled.value)

        // One round: heartbeat, alert feed → latest alert and the guard screen.
        await("heartbeat") { server.heartbeats.isNotEmpty() }
        assertEquals(clientId to true, server.heartbeats[0].first to server.heartbeats[0].second.scanning)
        await("alert") { app.apexAlerts.latest.value == alert }
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val guard = shadowOf(app).nextStartedActivity
        assertEquals(GuardAlertActivity::class.java.name, guard.component?.className)
        assertEquals("danger", guard.getStringExtra(GuardAlertActivity.EXTRA_LEVEL))

        // Control asks for a snapshot and a known refresh; a named place gives the snapshot its place.
        app.pro.nameCurrentPlace("Home")
        runBlocking { app.pro.flush() }
        server.requestSnapshot(clientId, refreshKnown = true)
        app.apexSync.requestSync()
        await("snapshot") { server.snapshots.any { it.placeLabel == "Home" } }
        await("known people") { app.proStore.knownPeople() == mapOf("p1" to "Ana") }

        // The guard screen: "View" opens the app.
        ActivityScenario.launch<GuardAlertActivity>(Intent(guard).setClass(app, GuardAlertActivity::class.java)).use {
            compose.onNodeWithText("Danger").assertExists()
            compose.onNodeWithText("View").performClick()
            assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        }

        // 403: sync is refused but the activation stays.
        server.forbidden += clientId
        app.apexSync.requestSync()
        await("forbidden") { app.apexSync.forbidden.value }
        assertEquals(clientId, app.apex.credentials()?.clientId)

        // 401: the device was revoked; the credential goes and Protection turns off.
        server.forbidden.clear()
        server.revoke(clientId)
        app.apexSync.requestSync()
        await("revoked") { app.apexSync.revoked.value && app.apex.credentials() == null }
        runBlocking { app.pro.flush() }
        assertFalse(app.pro.enabled.value)
        // MainActivity opens on the activation gate (the refused-sync notice from the 403 above
        // outranks the revoked one there).
        shadowOf(app).grantPermissions(*RadioPermissions.required())
        app.getSharedPreferences("signal_prefs", 0).edit().putBoolean("accepted_disclaimer", true).commit()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Activate Protection").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Activation code").assertExists()
        }
    }
}
