package com.selmerex.signal.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.selmerex.signal.SignalApp
import com.selmerex.signal.ui.screen.pro.ProDevicesScreen
import com.selmerex.signal.ui.screen.pro.ProIntroScreen
import com.selmerex.signal.ui.screen.pro.ProSettingsScreen
import kotlinx.coroutines.launch

/*
 * Protection's part of the app's navigation: the radar home with its menu, Protection settings,
 * the intro and the devices list. Kept apart so the shell's NavHost can take these routes over.
 */

const val PRO_INTRO_ROUTE = "pro-intro"
const val PRO_DEVICES_ROUTE = "pro-devices"

/** The radar and the Protection screens. */
@Composable
internal fun ProtectionNavHost(vm: SignalViewModel, proVm: ProViewModel, nav: NavHostController = rememberNavController()) {
    val pro = proVm.ui.collectAsStateWithLifecycle()
    val presence = proVm.presence.collectAsStateWithLifecycle()
    val latestAlert by vm.app.apexAlerts.latest.collectAsState()
    val tagLocation = vm.app.config.config.collectAsState().value.settings.tagLocation
    val menuOpen = remember { mutableStateOf(false) }
    NavHost(nav, startDestination = "radar") {
        composable("radar") {
            Box(Modifier.fillMaxSize()) {
                SignalRadarDestination(proVm, SignalUi(latestAlert = latestAlert), pro, presence, menuOpen)
                Box(Modifier.align(Alignment.TopEnd)) {
                    DropdownMenu(expanded = menuOpen.value, onDismissRequest = { menuOpen.value = false }) {
                        DropdownMenuItem(
                            text = { Text("Protection settings") },
                            onClick = { menuOpen.value = false; nav.navigate("pro-settings") },
                        )
                    }
                }
            }
        }
        composable("pro-settings") {
            ProSettingsScreen(
                proVm = proVm,
                tagLocation = tagLocation,
                onBack = { nav.popBackStack() },
                onIntro = { nav.navigate(PRO_INTRO_ROUTE) },
                onDevices = { nav.navigate(PRO_DEVICES_ROUTE) },
            )
        }
        composable(PRO_INTRO_ROUTE) { ProtectionIntro(vm.app, proVm, tagLocation) { nav.popBackStack() } }
        composable(PRO_DEVICES_ROUTE) { ProDevicesScreen(proVm = proVm, onBack = { nav.popBackStack() }) }
    }
}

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
