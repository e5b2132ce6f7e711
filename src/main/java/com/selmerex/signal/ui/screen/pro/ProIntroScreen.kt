/*
 * Renders the introduction and setup screen for Protection, walking the user through consent,
 * location tagging, battery exemption and activation before Protection can be turned on. It reads
 * everything from `ProViewModel.ui` and sends user actions back through `acceptConsent`,
 * `activate` and `setEnabled`. `tagLocation` and its enable callback come from the caller, so this
 * screen only shows that setting and never changes it itself. Battery exemption is read straight
 * from `PowerManager` and checked again on each resume. A single bottom button moves through three
 * steps in turn: activate the device, turn Protection on, then finish.
 */
package com.selmerex.signal.ui.screen.pro

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selmerex.signal.data.apex.ApexActivationState
import com.selmerex.signal.ui.NestedTopBar
import com.selmerex.signal.ui.ProViewModel
import com.selmerex.signal.ui.component.SectionCard
import com.selmerex.signal.ui.component.SignalActionButton
import com.selmerex.signal.ui.component.SignalOutlinedField
import com.selmerex.signal.ui.NestedTabInsets

@Composable
fun ProIntroScreen(
    proVm: ProViewModel,
    tagLocation: Boolean,
    onBack: () -> Unit,
    onEnableTagLocation: () -> Unit,
    onDone: () -> Unit
) {
    // Collection follows the lifecycle, so the screen stops observing the view model while it is
    // stopped and recomposes whenever the state changes.
    val ui by proVm.ui.collectAsStateWithLifecycle()
    val existing = ui.consent
    // Only a consent record with version 2 counts; an older accepted version, such as 1, is
    // treated like no consent and brings back the checkbox.
    val haveConsent = existing != null && existing.version == 2
    // Keyed on `existing`, so when the view model publishes a new consent record the checkbox
    // state resets to whatever that record implies, rather than keeping a stale local value.
    var consentBox by remember(existing) { mutableStateOf(haveConsent) }

    val activation = ui.activation
    // Activation is judged by the presence of a client id, not by `activation`, so a device can
    // count as activated while `activation` holds an `Error`.
    val activated = ui.activatedClientId != null
    var code by remember { mutableStateOf("") }
    var deviceLabel by remember { mutableStateOf("") }

    // All three conditions must hold before the final "Turn on protection" step is allowed; it is
    // also used to decide whether a hint is shown under the button.
    val canEnable = haveConsent && tagLocation && activated

    // Battery exemption, re-checked on every resume because the user may change it in the
    // system settings while the app is in the background.
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Seeded once at first composition; after that it only changes through the resume observer
    // below.
    var batteryExempt by remember { mutableStateOf(isBatteryExempt(context)) }
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer and the old one is
    // removed in `onDispose`, which keeps observers from building up on the lifecycle.
    DisposableEffect(lifecycleOwner) {
        // An observer added to a lifecycle that is already resumed is brought up to its current
        // state and receives `ON_RESUME` at once, so this check also runs right after
        // registration.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                batteryExempt = isBatteryExempt(context)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    Scaffold(
        topBar = {
            NestedTopBar(
                "About Protection",
                {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        },
        contentWindowInsets = NestedTabInsets
    ) {
        // The Scaffold padding is applied before scrolling and the inner padding, so content
        // starts below the top bar and within the nested-tab insets.
        pad ->
        Column(
            Modifier
                .padding(pad)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            SectionCard("What Protection does") {
                Text(
                    "Signal scans on your device and warns you when a Bluetooth device stays " +
                        "unusually close to you over a long time, repeats across several of your " +
                        "places, and looks unfamiliar to Google's crowd-sourced maps. It is built " +
                        "to spot someone who may be following you, not to record everybody."
                )
            }
            SectionCard("What it cannot promise") {
                Text(
                    "No detection can prove anyone is following you or guarantee your safety. " +
                        "Signal is a tool that helps you notice something worth a second look. " +
                        "Heed your own judgment and respond to real danger with emergency services, " +
                        "not an app."
                )
            }
            SectionCard("Where the data goes") {
                Text(
                    "Everything is stored on this device only and never uploaded. Incident details " +
                        "are kept here for 30 days and then removed automatically. You can delete " +
                        "them at any time from this screen."
                )
            }
            SectionCard("Location tagging") {
                Text(
                    "Protection needs location tagging so it can tell when you have stopped and " +
                        "compare the places you visit. Without it, a co-travel alert cannot be " +
                        "checked.",
                    style = MaterialTheme.typography.bodyMedium
                )
                // This screen can only ask the caller to enable tagging; the text switches to "on"
                // when the caller recomposes it with `tagLocation` set to true.
                if (!tagLocation) {
                    Text(
                        "Location tagging is currently off.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                    SignalActionButton(onEnableTagLocation, Modifier.fillMaxWidth()) {
                        Text("Enable location tagging")
                    }
                } else {
                    Text(
                        "Location tagging is on.",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            SectionCard("Keep protection running") {
                Text(
                    "Android can pause background scanning while the screen is off or after " +
                        "you swipe the app from recents. Allow unrestricted battery use so " +
                        "Protection keeps watching when the phone is idle.",
                    style = MaterialTheme.typography.bodyMedium
                )
                // Reflects the last check, so after the user returns from the system dialog the
                // resume observer updates this branch.
                if (batteryExempt) {
                    Text(
                        "Unrestricted battery use is on.",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodySmall
                    )
                } else {
                    Text(
                        "Unrestricted battery use is off. Protection may be stopped in the " +
                            "background.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                    // Launching the request does not update `batteryExempt` directly; the result
                    // is only seen on the next resume check.
                    SignalActionButton(
                        onClick = { requestBatteryExemption(context) },
                        Modifier.fillMaxWidth()
                    ) {
                        Text("Allow unrestricted battery use")
                    }
                }
                // Shown whether or not the exemption is on, because it covers device-specific
                // settings that the exemption check does not detect.
                Text(
                "On a Realme phone, open Settings, Apps, SELMEREX Signal, Battery and allow " +
                    "Auto-start, then set the battery mode to Unrestricted. Realme stops apps " +
                    "that are not allowlisted once the screen sleeps.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            SectionCard("Activation") {
                // In the activated branch, an `Error` state is still shown under the client id, so
                // a failure after activation stays visible.
                if (activated) {
                    Text(
                        "Activated for client ${ui.activatedClientId}.",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium
                    )
                    if (activation is ApexActivationState.Error) {
                        Text(
                            activation.message,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    Text(
                        "This device is registered with SELMEREX Apex. Protection stays local " +
                            "and only runs after consent.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                } else {
                    // Captured into `state` so the `Error` branch can smart-cast and read
                    // `message`; `Revoked` and any other state fall through to their own texts,
                    // and the fields below still appear.
                    when (val state = activation) {
                        ApexActivationState.Activating ->
                            Text("Contacting SELMEREX Apex…", style = MaterialTheme.typography.bodyMedium)
                        is ApexActivationState.Error ->
                            Text(
                                state.message,
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall
                            )
                        ApexActivationState.Revoked ->
                            Text(
                                "This device was deactivated by SELMEREX. Enter a new " +
                                    "activation code to turn Protection back on.",
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall
                            )
                        else ->
                            Text(
                                "Protection is locked until this device is activated with the " +
                                    "code SELMEREX issued.",
                                style = MaterialTheme.typography.bodyMedium
                            )
                    }
                    // While a request is in flight the fields are hidden. `code` and `deviceLabel`
                    // are held in this composable, not in the fields, so they keep their values
                    // when the fields return after an error.
                    if (activation != ApexActivationState.Activating) {
                        ActivationFields(
                            code = code,
                            onCodeChange = { code = it },
                            deviceLabel = deviceLabel,
                            onDeviceLabelChange = { deviceLabel = it }
                        )
                    }
                }
            }
            SectionCard("Consent") {
                Text(
                    "Protection keeps a local record of the places you visit, the Bluetooth " +
                        "devices seen there and the incidents it raises. Evidence is kept for 30 " +
                        "days. With Protection on and this phone activated, the current radar " +
                        "snapshot (the current place and the devices present there, including " +
                        "fingerprint hashes, signal, verdict and any personal person label) and " +
                        "each incident (tier, score, times, places and events) are uploaded to " +
                        "your SELMEREX Apex dashboard under this device's activation. The dashboard " +
                        "can pull back the known people and suppressed hashes you set. Raw MAC " +
                        "addresses are not uploaded. You can delete the local data at any time, " +
                        "and SELMEREX can revoke the activation.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
                // `haveConsent` already implies a non-null record, but the explicit null check is
                // what lets `existing.version` and `existing.at` compile through smart cast.
                if (existing != null && haveConsent) {
                    Text(
                        "Consent version ${existing.version} accepted ${timestampLabel(existing.at)}.",
                        style = MaterialTheme.typography.bodyMedium
                    )
                } else {
                    // The renewal warning appears only when an outdated record exists; with no
                    // record at all, only the checkbox is shown.
                    existing?.let {
                        Text(
                            "Consent needs renewal. Version ${it.version} was accepted; " +
                                "version 2 is current.",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    // The whole row is the toggle target, but only a change to checked does
                    // anything: it ticks the box and records consent in the view model. Unchecking
                    // is ignored, so consent cannot be withdrawn here.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .toggleable(
                                value = consentBox,
                                role = Role.Checkbox,
                                onValueChange = {
                                    if (it) {
                                        consentBox = true
                                        proVm.acceptConsent()
                                    }
                                }
                            ),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A null callback makes the Checkbox display-only, so taps go to the row's
                        // `toggleable` and are not handled twice.
                        Checkbox(checked = consentBox, onCheckedChange = null)
                        Text(
                            "I understand and consent to on-device protection.",
                            modifier = Modifier.padding(start = 8.dp),
                            style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
            }
            // The enabled rule for each step. For example, not activated with version-2 consent,
            // code "AB12" and no request in flight gives true. Activated with consent but tagging
            // off gives `canEnable`, which is false. Once Protection is enabled, the button always
            // stays usable as "Done".
            val actionEnabled = when {
                ui.enabled -> true
                !activated -> {
                    haveConsent &&
                        code.isNotBlank() &&
                        activation != ApexActivationState.Activating
                }
                else -> canEnable
            }
            // The branch order here matches `actionEnabled` and the label below, so each press
            // performs the step whose label is shown.
            SignalActionButton(
                onClick = {
                    when {
                        ui.enabled -> onDone()
                        // Starts activation in the view model; the UI moves to `Activating` and
                        // then to activated or `Error` through `ui`, not through this callback.
                        !activated -> proVm.activate(code, deviceLabel)
                        else -> {
                            // Protection is enabled before `onDone` is called, so the caller moves
                            // on with the new enabled state already requested.
                            proVm.setEnabled(true)
                            onDone()
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = actionEnabled
            ) {
                // "Activating…" comes before the plain "Activate Protection" case so that an
                // in-flight request is shown even though both require the device to be not
                // activated.
                val label =
                    when {
                        ui.enabled -> "Done"
                        !activated && activation == ApexActivationState.Activating ->
                            "Activating…"
                        !activated -> "Activate Protection"
                        else -> "Turn on protection"
                    }
                Text(label)
            }
            // The hint checks missing conditions in order: activation and consent together, then
            // activation alone, then consent, then tagging. For example, activated with consent
            // but tagging off yields the tagging hint.
            if (!canEnable) {
                val reason = when {
                    !activated && !haveConsent -> "Accept the current consent, then enter your activation code."
                    // Once a code has been typed the hint is empty, because the button itself is
                    // then the next step.
                    !activated -> if (code.isBlank()) "Enter the activation code from SELMEREX to unlock Protection." else ""
                    !haveConsent -> "Accept the current consent to continue."
                    !tagLocation -> "Activated. Turn on location tagging to start Protection."
                    else -> ""
                }
                // Empty reasons are skipped, so no blank text takes space in the column.
                if (reason.isNotBlank()) {
                    Text(
                        reason,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
internal fun ActivationFields(
    code: String,
    onCodeChange: (String) -> Unit,
    deviceLabel: String,
    onDeviceLabelChange: (String) -> Unit
) {
    // Input is cut to its first 20 characters before it reaches the caller's state, so pasted
    // longer text is trimmed, not rejected.
    SignalOutlinedField(
        value = code,
        onValueChange = { onCodeChange(it.take(20)) },
        label = "Activation code",
        placeholder = "10-character code"
    )
    // Labels are capped at 60 characters. The supporting text is built from `Build` fields at
    // composition, showing the model and Android release of the current device.
    SignalOutlinedField(
        value = deviceLabel,
        onValueChange = { onDeviceLabelChange(it.take(60)) },
        label = "Device label",
        supportingText = "${Build.MODEL} · Android ${Build.VERSION.RELEASE} · SELMEREX Signal 1.0.18"
    )
}

/** Whether this app is exempt from the system's battery optimisations. */
private fun isBatteryExempt(context: Context): Boolean {
    // A missing or mistyped power service makes the check report "not exempt", so the screen shows
    // the warning and request button rather than failing.
    val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
    return pm.isIgnoringBatteryOptimizations(context.packageName)
}

/**
 * Open the system dialog that asks for an individual battery-optimisation exemption. Falls back
 * to the general battery settings list if the direct request cannot be launched.
 */
internal fun requestBatteryExemption(context: Context) {
    // The `package:` URI names this app, so the system asks about this package only.
    val direct = Intent(
        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        Uri.parse("package:${context.packageName}")
    )
    // `runCatching` turns any exception from the launch, such as no activity handling the action,
    // into a failed result instead of a crash.
    val launched = runCatching { context.startActivity(direct) }
    if (launched.isFailure) {
        // Falls back to the general battery optimisation list; any failure of this second launch
        // is also caught, so in that case the button does nothing visible.
        runCatching { context.startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
    }
}
