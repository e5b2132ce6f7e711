/*
 * Assembles the text for an AI debrief export. DebriefPrompt builds it from the sightings, fleets,
 * path, places and window, plus the watchlist's labels, notes and alert device keys. The text then
 * passes through a MAC redaction step and a coordinate redaction step, both given the demo-mode
 * flag. In demo mode a note on the masking is put in front of the result.
 */
package com.selmerex.signal.ui

import com.selmerex.signal.domain.AppSettings
import com.selmerex.signal.domain.DebriefPlaces
import com.selmerex.signal.domain.DebriefPrompt
import com.selmerex.signal.domain.DebriefWindow
import com.selmerex.signal.domain.Fleet
import com.selmerex.signal.domain.Geo
import com.selmerex.signal.domain.GpsSample
import com.selmerex.signal.domain.MacUtil
import com.selmerex.signal.domain.RadioBookmarks
import com.selmerex.signal.domain.Sighting

suspend fun buildAiText(
    devices: List<Sighting>,
    fleets: List<Fleet>,
    settings: AppSettings,
    now: Long,
    path: List<GpsSample>,
    places: DebriefPlaces,
    window: DebriefWindow,
    model: SignalViewModel,
): String {
    var t = DebriefPrompt.build(
        devices,
        fleets,
        settings,
        now,
        path,
        places,
        window,
        RadioBookmarks.labels(model.app.config.watchlist),
        RadioBookmarks.notes(model.app.config.watchlist),
        RadioBookmarks.alertDeviceKeys(model.app.config.watchlist),
    )
    // Redaction runs on the finished text, so it covers everything DebriefPrompt emitted. The MAC
    // step also receives the MAC of every sighting.
    t = MacUtil.redactMacsIn(t, devices.map { it.mac }, settings.demoMode)
    t = Geo.redactCoordsIn(t, settings.demoMode)
    // In privacy mode the exported text starts with a note on what was masked.
    return if (settings.demoMode) {
        "Privacy mode: MAC tails are **:**:**. GPS coordinates are masked. Logs on the phone are unchanged.\n\n" + t
    } else {
        t
    }
}
