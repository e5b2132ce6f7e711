/*
 * Saves user notes for a sighting into the watchlist stored in the app config.
 */
package com.selmerex.signal.ui

import com.selmerex.signal.domain.RadioBookmarks
import com.selmerex.signal.domain.Sighting

internal suspend fun SignalViewModel.storeRadioNotes(device: Sighting, notes: String) {
    // The suggested label is built from the device and its fleets' names before the config update
    // runs.
    val labelHint = RadioBookmarks.suggestLabel(device, device.fleetIds.map { id -> fleetName(id) })
    app.config.update { config ->
        config.copy(
            watchlist = RadioBookmarks.upsertNotes(config.watchlist, device.key, notes, labelHint),
        )
    }
}
