package com.selmerex.signal

import android.graphics.Bitmap
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.core.view.drawToBitmap
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.test.core.app.ApplicationProvider
import com.selmerex.signal.stubs.StubSignalApp
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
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
        // stand-in AndroidKeyStore; the server accepts the activation code printed here.
        val apex = (ApplicationProvider.getApplicationContext<SignalApp>() as StubSignalApp).apexServer
        apex.codes += START_CODE
        println("---- stand-in Apex server: ${apex.baseUrl}, activation code $START_CODE")
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        ShadowLooper.idleMainLooper()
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

    private companion object {
        const val START_CODE = "SELMEREX-1"
    }
}
