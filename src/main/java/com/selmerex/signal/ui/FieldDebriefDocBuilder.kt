/*
 * Builds a field debrief document from the captured devices, fleets, GPS path, places, time window
 * and current time. The document is enriched with the watchlist's labels, notes, alert device keys
 * and watched fleet ids, each derived from the app configuration held by the view model. The raw
 * result of DebriefReport.document is then passed through withDemoMacs.
 */
package com.selmerex.signal.ui

import com.selmerex.signal.domain.AppSettings
import com.selmerex.signal.domain.DebriefDoc
import com.selmerex.signal.domain.DebriefPlaces
import com.selmerex.signal.domain.DebriefReport
import com.selmerex.signal.domain.DebriefWindow
import com.selmerex.signal.domain.Fleet
import com.selmerex.signal.domain.GpsSample
import com.selmerex.signal.domain.RadioBookmarks
import com.selmerex.signal.domain.Sighting

import kotlinx.coroutines.CoroutineScope

internal class FieldDebriefDocBuilder(
  private val devices: List<Sighting>,
  private val fleets: List<Fleet>,
  private val settings: AppSettings,
  private val path: List<GpsSample>,
  private val now: Long,
  private val places: DebriefPlaces,
  private val window: DebriefWindow,
  private val viewModel: SignalViewModel,
) {
  suspend operator fun invoke(scope: CoroutineScope): DebriefDoc {
    val labels = RadioBookmarks.labels(viewModel.app.config.watchlist)
    val notes = RadioBookmarks.notes(viewModel.app.config.watchlist)
    val alertKeys = RadioBookmarks.alertDeviceKeys(viewModel.app.config.watchlist)
    val familyIds = RadioBookmarks.watchedFleetIds(viewModel.app.config.watchlist)
    val raw = DebriefReport.document(
      devices,
      fleets,
      settings,
      path,
      now,
      places,
      window,
      labels,
      notes,
      alertKeys,
      familyIds,
    )
    // Every device's MAC is passed, in device list order, together with the demo-mode flag.
    return raw.withDemoMacs(devices.map { it.mac }, settings.demoMode)
  }
}
