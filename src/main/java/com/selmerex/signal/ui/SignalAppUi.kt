package com.selmerex.signal.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selmerex.signal.radio.RadioPermissions
import com.selmerex.signal.radio.ScanService

private const val DISCLAIMER_TEXT =
    "SELMEREX Signal listens to the Wi-Fi and Bluetooth radios around you and keeps a log of what it " +
        "hears on this phone. It cannot see inside devices and it can be wrong: treat every match and " +
        "alert as a hint, not proof. Use it only where listening to radios is lawful."

/** The app's root: shows the first gate that [RadarRoot.decide] finds unmet, then the radar. */
@Composable
fun SignalRoot(vm: SignalViewModel) {
    val context = LocalContext.current
    val accepted by vm.acceptedDisclaimer.collectAsStateWithLifecycle()
    var hasPermissions by remember { mutableStateOf(RadioPermissions.granted(context)) }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { hasPermissions = RadioPermissions.granted(context) }

    val screen = RadarRoot.decide(
        acceptedDisclaimer = accepted,
        hasPermissions = hasPermissions,
        isLoaded = true,
        hasActivation = true,
        hasDeviceReady = true,
        hasRadioReady = true,
    )
    // Scanning: once past the permissions gate, the scan service runs.
    val scanAllowed = screen.ordinal > RadarRootScreen.PERMISSIONS.ordinal
    LaunchedEffect(scanAllowed) { if (scanAllowed) ScanService.start(context) }
    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        when (screen) {
            RadarRootScreen.DISCLAIMER ->
                GateScreen("Before you start", DISCLAIMER_TEXT, "I understand") { SignalAppUiKtSignalRoot111(vm).invoke() }
            RadarRootScreen.PERMISSIONS ->
                GateScreen(
                    "Permissions",
                    RadarChrome.permissionsMessage(RadioPermissions.missing(context)),
                    "Grant permissions",
                ) { permissionLauncher.launch(RadioPermissions.required()) }
            else -> GateScreen("Radar", "", null) {}
        }
    }
}

/** A full-screen gate: a title, a text and one action. */
@Composable
private fun GateScreen(title: String, text: String, action: String?, onAction: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text(title, style = MaterialTheme.typography.headlineSmall)
        if (text.isNotEmpty()) Text(text, style = MaterialTheme.typography.bodyMedium)
        if (action != null) Button(onClick = onAction) { Text(action) }
    }
}
