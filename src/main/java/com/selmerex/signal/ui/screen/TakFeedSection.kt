/*
 * Renders the TAK feed switch and its help text, and adds the detailed feed settings once the feed
 * is enabled. The switch writes takEnabled through SignalViewModel.updateSettings. The blocks
 * below it depend on the settings passed in, so they appear or vanish on the next recomposition
 * after the view model publishes new settings. Only the takStatus part of the UI state is passed
 * further down.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.selmerex.signal.domain.AppSettings
import com.selmerex.signal.ui.SignalUi
import com.selmerex.signal.ui.SignalViewModel
import com.selmerex.signal.ui.component.SignalSwitch

@Composable
internal fun ColumnScope.TakFeedSection(
    settings: AppSettings,
    model: SignalViewModel,
    state: SignalUi,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("TAK / CoT feed", modifier = Modifier.weight(1f))
        // The remembered lambda stays the same while model does, and it copies the settings with
        // only takEnabled changed.
        SignalSwitch(
            checked = settings.takEnabled,
            onCheckedChange = remember(model) {
                { enabled -> model.updateSettings { s -> s.copy(takEnabled = enabled) } }
            },
        )
    }
    Text(
        "Off by default. Sends Cursor-on-Target UDP markers to ATAK, WinTAK, or iTAK. " +
            "This phone (127.0.0.1:10011) is ATAK CIV on this handset. LAN multicast is " +
            "239.2.3.1:6969. Custom is a unicast IPv4 or hostname. UDP only — a TAK " +
            "server’s TCP 8087 is not this feed. Heard-here pins sit at this phone’s GPS " +
            "at the loudest hear (closest approach) and are labeled (here). Walking away " +
            "does not drag the pin; a louder hear moves it. Keep-alives refresh the same " +
            "lat/lon every ~10 s so ATAK does not drop it. Advertised lat/lon (stock " +
            "Remote ID) sit on the aircraft; the same Remote ID keeps one marker that " +
            "moves (UAS ID, not the rotating BLE MAC). A decoded pilot location is a " +
            "second pin. Gone radios are dropped on ATAK instead of sitting 120 s. Tap a " +
            "marker in ATAK for remarks (name, MAC, RSSI, signatures). Not direction-finding. " +
            "Not a Remote ID plugin. Privacy mode pauses the feed.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    // Shown only when the feed and demoMode are both on; the primary colour sets it apart from the
    // muted help text above.
    if (settings.takEnabled && settings.demoMode) {
        Text(
            "Privacy mode is on — the feed is paused so full MACs and coordinates are not " +
                "sent. Turn Privacy mode off to publish.",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // TakFeedSettings is composed only while the feed is enabled, so switching the feed off
    // removes those controls and forgets any state they remembered.
    if (settings.takEnabled) {
        TakFeedSettings(settings, model, state.takStatus)
    }
}
