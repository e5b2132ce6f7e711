package com.selmerex.signal

import android.graphics.Bitmap
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selmerex.signal.stubs.StubSignalApp
import androidx.lifecycle.ViewModelProvider
import com.selmerex.signal.radio.RadioFeed
import com.selmerex.signal.ui.SignalViewModel
import com.selmerex.signal.radio.ScanService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File

/**
 * Not a test: the README's start command. Launches MainActivity under Robolectric, prints the text
 * on the screen and saves a screenshot to target/start.png. Left out of the test run (app/pom.xml).
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xhdpi", application = StubSignalApp::class)
class AppStart {
    private fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            n.children.flatMap { texts(it) }

    @Test
    fun start() {
        // StubSignalApp started the stand-in Apex server, pointed the app at it and installed the
        // stand-in AndroidKeyStore; the server refuses every activation code.
        val apex = (ApplicationProvider.getApplicationContext<SignalApp>() as StubSignalApp).apexServer
        println("---- stand-in Apex server: ${apex.baseUrl}")
        // The phone's radios: permissions granted, Bluetooth on, a few radios around.
        val app = ApplicationProvider.getApplicationContext<SignalApp>()
        RadioFeed.grantAndEnable(app)
        RadioFeed.feedBle(
            app,
            RadioFeed.ble(app, "4A:11:22:33:44:55", -58, RadioFeed.adv("Tag", 0x004C, byteArrayOf(0x12, 0x19, 0x10, 0x00), 0xFD44)),
            RadioFeed.ble(app, "DC:A6:32:10:20:30", -71, RadioFeed.adv("pi-sensor")),
            RadioFeed.ble(app, "60:60:1F:AA:BB:CC", -83, RadioFeed.adv("DJI-Mini")),
        )
        RadioFeed.feedWifi(
            app,
            RadioFeed.wifi("ac:bc:32:01:02:03", "Home", -47, 5180),
            RadioFeed.wifi("50:c7:bf:0a:0b:0c", "Guest", -66, 2437),
        )
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The user accepts the disclaimer; the permissions are already granted.
        ViewModelProvider(controller.get())[SignalViewModel::class.java].acceptDisclaimer()
        ShadowLooper.idleMainLooper()
        // The app asked for the scan service (once past its gates); run it as Android would.
        shadowOf(app).nextStartedService?.let { intent ->
            Robolectric.buildService(ScanService::class.java, intent).create().startCommand(0, 1)
            ShadowLooper.idleMainLooper()
            println("---- heard: ${app.devices.devices.value.joinToString { "${it.kind} ${it.mac} ${it.rssi}" }}")
        }
        val content = controller.get().findViewById<ViewGroup>(android.R.id.content)
        val view = (content.getChildAt(0) as ComposeView).getChildAt(0)
        val root = (view as ViewRootForTest).semanticsOwner.unmergedRootSemanticsNode
        println("---- screen ----")
        texts(root).forEach { println(it) }
        val out = File("target/start.png")
        out.outputStream().use { view.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("---- screenshot: ${out.absolutePath}")
        apex.stop()
    }
}
