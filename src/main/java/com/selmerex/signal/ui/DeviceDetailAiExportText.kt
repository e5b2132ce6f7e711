/*
 * Builds the device prompt for AI export. DeviceDetailPrompt produces the raw text from the
 * sighting, the context lists and the app's configured fleets. That text then goes through MAC and
 * coordinate redaction, both keyed on demoMode.
 */
package com.selmerex.signal.ui

import com.selmerex.signal.domain.AppSettings
import com.selmerex.signal.domain.DebriefPlaces
import com.selmerex.signal.domain.DeviceDetailPrompt
import com.selmerex.signal.domain.Geo
import com.selmerex.signal.domain.MacUtil
import com.selmerex.signal.domain.Sighting

/**
 * Builds the AI prompt text for a device; in privacy mode MAC tails and coordinates are masked.
 */
internal fun SignalViewModel.deviceDetailAiExportText(
    device: Sighting,
    names: List<String>,
    settings: AppSettings,
    places: DebriefPlaces,
    attention: List<Pair<String, String>>,
    notes: List<Pair<String, String>>,
): String {
    val raw = DeviceDetailPrompt.build(
        device,
        names,
        settings,
        places,
        attention = attention,
        notes = notes,
        fleets = app.config.fleets,
    )
    // MAC redaction runs on the raw prompt first, and coordinate redaction runs on its output;
    // demoMode also adds the notice, set apart by a blank line.
    val redacted = Geo.redactCoordsIn(
        MacUtil.redactMacIn(raw, device.mac, settings.demoMode),
        settings.demoMode,
    )
    return if (settings.demoMode) {
        "Privacy mode: MAC tails are **:**:**. GPS coordinates are masked. " +
            "Logs on the phone are unchanged.\n\n" + redacted
    } else {
        redacted
    }
}
