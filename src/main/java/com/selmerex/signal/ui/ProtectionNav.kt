package com.selmerex.signal.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import com.selmerex.signal.SignalApp
import com.selmerex.signal.ui.screen.pro.ProIntroScreen
import kotlinx.coroutines.launch

/*
 * Protection's routes in the shell's NavHost (besides "pro-settings"), and the activation gate.
 */

const val PRO_INTRO_ROUTE = "pro-intro"
const val PRO_DEVICES_ROUTE = "pro-devices"

/** The activation gate: the Protection intro, whose activation opens the radar. */
@Composable
internal fun ProtectionActivationGate(proVm: ProViewModel) {
    val app = proVm.getApplication<SignalApp>()
    val tagLocation = app.config.config.collectAsState().value.settings.tagLocation
    ProtectionIntro(app, proVm, tagLocation) {}
}

/** The intro; its tagging button asks for location tagging the way the shell's intro route does. */
@Composable
private fun ProtectionIntro(app: SignalApp, proVm: ProViewModel, tagLocation: Boolean, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    ProIntroScreen(
        proVm = proVm,
        tagLocation = tagLocation,
        onBack = onBack,
        onEnableTagLocation = {
            scope.launch { app.config.update { it.copy(settings = it.settings.copy(purchasePaywallPending = true)) } }
        },
        onDone = onBack,
    )
}
