/*
 * Renders two labelled switches, each with a note below it, inside a caller's Column: one switch
 * for tagging detections with GPS and one for online place names and maps. Each switch reads its
 * checked state from the AppSettings passed in. Each writes changes back only through
 * SignalViewModel.updateSettings, so the rows keep no state of their own and show a new value only
 * after the caller passes in new settings.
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
import com.selmerex.signal.ui.SignalViewModel
import com.selmerex.signal.ui.component.SignalSwitch

/**
 * Needs a ColumnScope receiver, so it can only be called from inside a Column, where the rows and
 * notes stack in the order written.
 */
@Composable
internal fun ColumnScope.LocationSettingsRows(settings: AppSettings, model: SignalViewModel) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the label all the width the switch leaves, which pushes the switch to
        // the row's end edge.
        Text("Tag detections with GPS", modifier = Modifier.weight(1f))
        // remember(model) keeps one lambda instance while the view model stays the same, so
        // recomposition does not hand the switch a new callback each time; the update copies the
        // current settings and changes only tagLocation.
        SignalSwitch(
            checked = settings.tagLocation,
            onCheckedChange = remember(model) {
                { enabled -> model.updateSettings { s -> s.copy(tagLocation = enabled) } }
            },
        )
    }
    Text(
        "On by default. Requests live GPS/network updates and stamps each hear " +
            "(Live detail, Moving with you, Debrief, and lat/lon on new log rows). " +
            "Last-known-only is ignored if older than 30 s. That is your GPS at hear-time, " +
            "not an independent fix on the other radio. Use high-accuracy Location or the " +
            "path stays 0. Turn off if you do not want operator coordinates on logs. " +
            "Heard-here TAK pins also need this; advertised payload coordinates " +
            "(Remote ID) do not.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Online place names and maps", modifier = Modifier.weight(1f))
        // Same pattern as the GPS switch, but the copy changes only onlineLookup.
        SignalSwitch(
            checked = settings.onlineLookup,
            onCheckedChange = remember(model) {
                { enabled -> model.updateSettings { s -> s.copy(onlineLookup = enabled) } }
            },
        )
    }
    Text(
        "On by default. When the phone has internet, Debrief / AI Export reverse-geocode GPS " +
            "stamps to street/city, and Reports → Path loads OpenStreetMap tiles under the " +
            "trace. No Lantern Scout cloud, no API key. Offline, no geocoder, or Privacy mode: " +
            "Debrief uses coordinates only and Path stays the current north-up trace — no error " +
            "dialog. Turn off to keep streets and map tiles out of reports and Path. " +
            "Debrief, Sit export, Log export, and Reset / clear log are on the Reports tab.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
