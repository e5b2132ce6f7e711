package com.selmerex.signal.config

import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selmerex.signal.SignalApp
import com.selmerex.signal.domain.MatchRule
import com.selmerex.signal.domain.RadioKind
import com.selmerex.signal.domain.RuleKind
import com.selmerex.signal.domain.Sighting
import com.selmerex.signal.ui.SignalUi
import com.selmerex.signal.ui.SignalViewModel
import com.selmerex.signal.ui.screen.FiltersScreen
import com.selmerex.signal.ui.screen.FleetsScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class ScreensTest {
    @get:Rule
    val compose = createComposeRule()

    private val app = ApplicationProvider.getApplicationContext<SignalApp>()

    private fun until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!cond() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); compose.waitForIdle(); Thread.sleep(10)
        }
        assertTrue(cond())
    }

    @Test
    fun filtersPresetsApplyAndSave() {
        val vm = SignalViewModel(app)
        compose.setContent { FiltersScreen(SignalUi(fleets = app.config.fleets), vm) }
        compose.onNodeWithText("Close by").performClick()
        until { app.config.config.value.filter.rssiMin == -60 }
        compose.onNodeWithText("Save current as…").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Near")
        compose.onNodeWithText("Save").performClick()
        until { app.config.config.value.presets.any { it.name == "Near" && it.filter.rssiMin == -60 } }
    }

    @Test
    fun newSignatureFromTheEditorMatchesASighting() {
        val vm = SignalViewModel(app)
        compose.setContent { FleetsScreen(SignalUi(), vm) {} }
        compose.onNodeWithText("New").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Widgets")
        compose.onNodeWithText("Add rule").performScrollTo().performClick()
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("C0:FF:EE")
        compose.onNodeWithText("Save").performScrollTo().performClick()
        until { app.config.fleets.any { it.name == "Widgets" } }
        val f = app.config.fleets.first { it.name == "Widgets" }
        assertEquals(listOf(MatchRule(RuleKind.OUI, "C0:FF:EE")), f.rules)
        assertTrue(f.matches(Sighting(key = "k", mac = "c0:ff:ee:01:02:03", kind = RadioKind.BLE)))
    }
}
