/*
 * Updates the held selection from a selected key and its lookup result.
 */
package com.selmerex.signal.ui

import com.selmerex.signal.domain.Sighting

import kotlinx.coroutines.flow.FlowCollector

internal class SelectedSightingCollector(
  private val viewModel: SignalViewModel,
) : FlowCollector<Pair<String?, Sighting?>> {
  override suspend fun emit(value: Pair<String?, Sighting?>) {
    val (selectedKey, selectedSighting) = value
    // A key whose sighting is missing leaves the last held sighting unchanged.
    when {
      selectedKey == null -> viewModel.heldSelected.value = null
      selectedSighting != null -> viewModel.heldSelected.value = selectedSighting
    }
  }
}
