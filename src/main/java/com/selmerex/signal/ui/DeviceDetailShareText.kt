/*
 * Follows the same flow as the AI prompt export, except that the raw text comes from
 * DeviceDetailText, which takes no settings or places. The result is redacted for MACs and then
 * coordinates, and gets the privacy notice in demoMode.
 */
package com.selmerex.signal.ui

import com.selmerex.signal.domain.AppSettings
import com.selmerex.signal.domain.DeviceDetailText
import com.selmerex.signal.domain.Geo
import com.selmerex.signal.domain.MacUtil
import com.selmerex.signal.domain.Sighting

/**
 * Builds the shareable device report; in privacy mode MAC tails and coordinates are masked.
 */
internal fun SignalViewModel.deviceDetailShareText(
    device: Sighting,
    names: List<String>,
    attention: List<Pair<String, String>>,
    notes: List<Pair<String, String>>,
    settings: AppSettings,
): String {
    val raw = DeviceDetailText.build(
        device,
        names,
        attention = attention,
        notes = notes,
        fleets = app.config.fleets,
    )
    val redacted = Geo.redactCoordsIn(
        MacUtil.redactMacIn(raw, device.mac, settings.demoMode),
        settings.demoMode,
    )
    // The prefix is added after redaction, so its own **:**:** text is never passed through the
    // redactors.
    return if (settings.demoMode) {
        "Privacy mode: MAC tails are **:**:**. GPS coordinates are masked. " +
            "Logs on the phone are unchanged.\n\n" + redacted
    } else {
        redacted
    }
}
