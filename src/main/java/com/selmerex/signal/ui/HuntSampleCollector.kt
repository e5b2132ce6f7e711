package com.selmerex.signal.ui

import com.selmerex.signal.domain.RssiSample
import com.selmerex.signal.domain.Sighting

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class HuntSampleCollector(
  private val viewModel: SignalViewModel,
) : FlowCollector<Pair<String?, Sighting?>> {
  override suspend fun emit(pair: Pair<String?, Sighting?>) {
    val (key, found) = pair
    // Both a key and a matching sighting are needed; an empty history lets the first sample
    // through.
    if (key == null || found == null) return
    // Skip sightings that are not newer than the last recorded sample.
    if (viewModel.huntSamples.value.lastOrNull()?.let { found.lastSeen <= it.at } == true) return
    val sample = RssiSample(found.lastSeen, found.rssi)
    // Keep only the most recent 120 samples.
    viewModel.huntSamples.update { (it + sample).takeLast(120) }
    // The peak only rises in this collector, never falls.
    if (found.rssi > viewModel.huntPeakRssi.value) {
      viewModel.huntPeakRssi.value = found.rssi
    }
  }
}
