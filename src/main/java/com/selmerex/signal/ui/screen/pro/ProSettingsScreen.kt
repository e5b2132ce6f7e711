/*
 * Renders a scrolling Protection settings screen from the `ProViewModel` ui state and sends every
 * user action back to that view model or to the caller's navigation lambdas. State flows one way:
 * `proVm.ui` is collected into `ui`, and flags such as `consentCurrent`, `activated` and
 * `canEnable` are derived from it on each recomposition. Cards then render from those flags. The
 * screen itself keeps only the typed hotspot name and two booleans that open confirmation dialogs.
 * Destructive actions (deleting data, deactivating) run only from the confirm button of their
 * dialog, never directly from the card buttons.
 */
package com.selmerex.signal.ui.screen.pro

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selmerex.signal.alert.ProAlerter
import com.selmerex.signal.data.apex.ApexActivationState
import com.selmerex.signal.ui.NestedTopBar
import com.selmerex.signal.ui.ProViewModel
import com.selmerex.signal.ui.component.SectionCard
import com.selmerex.signal.ui.component.SignalActionButton
import com.selmerex.signal.ui.component.SignalOutlinedField
import com.selmerex.signal.ui.component.SignalSwitch
import com.selmerex.signal.ui.NestedTabInsets

/**
 * Protection settings: places, Apex activation, the Protection switch,
 * devices, consent and deletion of the local Pro data.
 */
@Composable
fun ProSettingsScreen(
    proVm: ProViewModel,
    tagLocation: Boolean,
    onBack: () -> Unit,
    onIntro: () -> Unit,
    onDevices: () -> Unit = {},
) {
    // Every new `ui` value emitted by the view model recomposes the whole screen, and collection
    // pauses while the lifecycle is below STARTED, so no derived flag below is ever stored
    // separately.
    val ui by proVm.ui.collectAsStateWithLifecycle()
    // Captured here because the delete dialog's click handler runs outside composition and cannot
    // read `LocalContext` itself.
    val context = LocalContext.current
    var confirmDelete by remember { mutableStateOf(false) }
    var confirmDeactivate by remember { mutableStateOf(false) }
    // Starts empty on each entry to the screen rather than being filled from saved travel names,
    // so the user retypes the SSID to mark or unmark it.
    var hotspotSsid by remember { mutableStateOf("") }
    val consent = ui.consent
    // True only for a non-null consent whose version equals 2; a null consent compares null == 2
    // and yields false, and an accepted version 1 also yields false.
    val consentCurrent = consent?.version == 2
    val activation = ui.activation
    // Derived from the presence of a client id, not from `activation`, so an `Error` or `Revoked`
    // state with an id still counts as activated here.
    val activated = ui.activatedClientId != null
    // Enabling needs current consent, location tagging and the activation.
    // Turning off is always allowed: the switch stays usable while it is on.
    val canEnable = consentCurrent && tagLocation && activated
    // The scaffold padding is applied before `verticalScroll`, so content scrolls inside the bar
    // and insets, while the inner 12/8 dp padding scrolls with the cards.
    Scaffold(
        topBar = {
            NestedTopBar(
                "Protection settings",
                {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
        contentWindowInsets = NestedTabInsets,
    ) { pad ->
        Column(
            modifier = Modifier
                .padding(pad)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            SectionCard(title = "Places") {
                Text(
                    "The connected Wi-Fi name is the place. If the other phone's hotspot is being treated as a place, save its Wi-Fi name here once and it will be Travelling instead.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // A null place label is shown as "Offline".
                Text(
                    "Current: ${ui.status.currentPlaceLabel ?: "Offline"}",
                    style = MaterialTheme.typography.bodyMedium,
                )
                SignalOutlinedField(
                    value = hotspotSsid,
                    onValueChange = { hotspotSsid = it.take(64) },
                    label = "Hotspot SSID",
                    modifier = Modifier.fillMaxWidth(),
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The text is passed as typed; only the enabled check ignores whitespace, so a
                    // field holding just spaces keeps both buttons disabled.
                    SignalActionButton(
                        onClick = { proVm.setTravelSsid(hotspotSsid, true) },
                        modifier = Modifier.weight(1f),
                        enabled = hotspotSsid.isNotBlank(),
                    ) { Text("Mark travel") }
                    // Same SSID as the button beside it, with the flag false instead of true.
                    SignalActionButton(
                        onClick = { proVm.setTravelSsid(hotspotSsid, false) },
                        modifier = Modifier.weight(1f),
                        enabled = hotspotSsid.isNotBlank(),
                    ) { Text("Stop travel") }
                }
            }

            SectionCard(title = "Apex activation") {
                // Branch order decides the message: `activated` wins, then `Activating`, then
                // `Error`, then `Revoked`, then the not-activated fallback. For example, `Revoked`
                // with a client id still set shows the activated branch.
                when {
                    // Activated is the primary state; activating or erroring
                    // while activated does not hide it.
                    activated -> {
                        Text(
                            "Activated for client ${ui.activatedClientId}.",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        // The smart cast to `Error` works because `activation` is a local val,
                        // which lets `message` be read directly.
                        if (activation is ApexActivationState.Error) {
                            Text(
                                activation.message,
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // Deactivation removes the credential; the user's data
                        // stays until they delete it.
                        Text(
                            "Deactivating removes the stored device credential from " +
                                "this phone and turns Protection off. Local incidents " +
                                "and places stay until you delete them.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Asks for confirmation before deactivating.
                        SignalActionButton(
                            onClick = { confirmDeactivate = true },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text("Deactivate") }
                    }
                    // Reached only when no client id is stored; no button is offered while the
                    // request is in flight.
                    activation == ApexActivationState.Activating -> Text(
                        "Contacting SELMEREX Apex…",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Without a client id an error is shown with a way back to code entry, so the
                    // user can retry.
                    activation is ApexActivationState.Error -> {
                        Text(
                            activation.message,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        SignalActionButton(onClick = onIntro, modifier = Modifier.fillMaxWidth()) {
                            Text("Enter activation code")
                        }
                    }
                    // Like the other non-activated branches, this one routes to `onIntro`; the
                    // screen has no other path to obtain a new code.
                    activation == ApexActivationState.Revoked -> {
                        Text(
                            "This device was deactivated by SELMEREX. Protection stays off until you enter a new activation code.",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        SignalActionButton(onClick = onIntro, modifier = Modifier.fillMaxWidth()) {
                            Text("Enter a new activation code")
                        }
                    }
                    else -> {
                        Text(
                            "Not activated. Protection is locked until you enter the activation code SELMEREX issued.",
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        SignalActionButton(onClick = onIntro, modifier = Modifier.fillMaxWidth()) {
                            Text("Enter activation code")
                        }
                    }
                }
            }

            SectionCard(title = "Protection") {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Enable Protection", modifier = Modifier.weight(1f))
                    // `checked` mirrors `ui.enabled`, so the switch moves only after the view
                    // model emits the new state, not on the tap itself.
                    SignalSwitch(
                        checked = ui.enabled,
                        enabled = ui.enabled || canEnable,
                        modifier = Modifier.semantics {
                            contentDescription = "Enable SELMEREX protection"
                        },
                        onCheckedChange = { turnOn ->
                            if (!turnOn) proVm.setEnabled(false)
                            else if (canEnable) proVm.setEnabled(true)
                        },
                    )
                }
                // Say exactly what is missing before Protection can be enabled.
                val guidance = when {
                    !activated -> "Protection is locked. Activate this device before enabling it."
                    !tagLocation -> "Location tagging is off. Protection needs it to know when you stop and to compare places."
                    consent == null -> "Consent has not been accepted. Review and accept it before enabling."
                    // `consent` is smart-cast to non-null here because the null case was taken by
                    // the previous branch.
                    !consentCurrent -> "Consent needs renewal. The agreement changed since version ${consent.version}. Review and accept version 2."
                    ui.enabled -> "Protection is on and watching for devices that follow you."
                    else -> "Protection is off. No places or device fingerprints are recorded."
                }
                Text(
                    guidance,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // One button covers every missing requirement because activation, consent and the
                // intro all share the `onIntro` destination.
                if (!canEnable) {
                    SignalActionButton(onClick = onIntro, modifier = Modifier.fillMaxWidth()) {
                        Text("Review activation and consent")
                    }
                }
            }
            // `onDevices` defaults to an empty lambda, so this button does nothing when the caller
            // omits it.
            SectionCard(title = "Devices") {
                Text(
                    "Mark this phone's own devices mine, or allowlist a device you never want reported. " +
                        "Either one suppresses it permanently until you reverse it. " +
                        "The list shows devices that appear in an incident or are already marked.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                SignalActionButton(onClick = onDevices, modifier = Modifier.fillMaxWidth()) {
                    Text("Manage devices")
                }
            }

            // Informational only: no switch or state is read, so the card looks the same in every
            // state.
            SectionCard(title = "Smart analysis") {
                Text(
                    "Optional and off by default. When on, a confirmed incident is summarised by language intelligence to explain the evidence in plain language. " +
                        "Only the redacted incident summary leaves the phone - never precise location, never device MAC addresses, never the device credential.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            // Static text; nothing here reads `ui`, and the numbers shown are fixed strings rather
            // than computed values.
            SectionCard(title = "Retention") {
                Text(
                    "Incident history older than 365 days is deleted automatically. Place history and device fingerprints are kept only while a tracking watch needs them, and aged past 30 days without one. Routine evidence older than 30 days is deleted, excluding anything linked to an incident. Remote support needs your approval each session and is normally disconnected after 30 days of silence. " +
                        "You can delete all of it yourself below, at any time. Last opened 30 days ago. Last cleanup not required.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }

            SectionCard(title = "Consent") {
                Text(
                    when {
                        // Uses the same rule as `consentCurrent`: null first, then any version
                        // other than 2 is treated as needing renewal.
                        consent == null -> "Consent not accepted."
                        consent.version != 2 -> "Consent needs renewal. Version ${consent.version} was accepted; version 2 is current."
                        else -> "Consent version ${consent.version} accepted ${timestampLabel(consent.at)}."
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
                SignalActionButton(onClick = onIntro, modifier = Modifier.fillMaxWidth()) {
                    // Both labels open `onIntro`; only the wording changes with `consentCurrent`.
                    Text(if (consentCurrent) "Consent details" else "Review consent")
                }
            }

            SectionCard(title = "Delete local Pro data") {
                Text(
                    "Deletes every incident, place visit, device fingerprint and the consent record " +
                        "from this phone. Protection turns off. Your scanning settings, signatures and " +
                        "logs are not touched.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // `ui.available` gates the button, so the dialog cannot be opened while it is
                // false.
                SignalActionButton(
                    onClick = { confirmDelete = true },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = ui.available,
                ) { Text("Delete all Protection data") }
            }

            // Leaves room below the last card so it can scroll clear of the screen edge.
            Spacer(Modifier.height(24.dp))
        }
    }

    // Dialogs are composed after the scaffold so they overlay it. Dismissing by tapping outside or
    // pressing Cancel only clears the flag and calls nothing on the view model.
    if (confirmDelete) {
        // The flag is cleared before the work starts, so the dialog closes even while the deletion
        // runs.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    // Cancel the system alerts for the incidents about to be
                    // deleted before deleting them.
                    ProAlerter.cancelAll(context, ui.incidents)
                    proVm.deleteAll()
                }) { Text("Delete") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("Cancel") }
            },
            title = { Text("Delete all Protection data?") },
            text = {
                Text("This cannot be undone. Protection turns off.")
            },
        )
    }

    // Opened only from the Deactivate button in the activated branch; confirming is the single
    // path to `signOut`.
    if (confirmDeactivate) {
        // Like the delete dialog, confirming clears the flag first and then calls the view model
        // once.
        AlertDialog(
            onDismissRequest = { confirmDeactivate = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDeactivate = false
                    proVm.signOut()
                }) { Text("Deactivate") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDeactivate = false }) { Text("Cancel") }
            },
            title = { Text("Deactivate this device?") },
            text = {
                Text(
                    "This removes the device credential from this phone and turns Protection off. " +
                        "Your local data is kept. You will need a new activation code to use Protection again.",
                )
            },
        )
    }
}
