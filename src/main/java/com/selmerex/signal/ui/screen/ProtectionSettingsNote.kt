/*
 * Shows a full-width button that passes control to the caller's onProtectionSettings callback,
 * followed by a small muted note on where the related controls live.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.selmerex.signal.ui.component.SignalActionButton

@Composable
internal fun ColumnScope.ProtectionSettingsNote(onProtectionSettings: () -> Unit) {
    SignalActionButton(
        onClick = onProtectionSettings,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text("Protection settings")
    }
    // Uses the same onSurfaceVariant colour and bodySmall style as the other settings notes, so it
    // reads as secondary help text.
    Text(
        "Activation and consent start in the radar menu. Incidents and retention live on " +
            "the Lantern Console dashboard. Owned and allowlisted devices, deactivation and " +
            "local-data controls are in Protection settings.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
