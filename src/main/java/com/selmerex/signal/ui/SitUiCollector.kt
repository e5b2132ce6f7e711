/*
 * Calls refreshSitPath on the view model for every emitted SitUi, whatever its contents.
 */
package com.selmerex.signal.ui

import com.selmerex.signal.domain.SitUi

import kotlinx.coroutines.flow.FlowCollector

internal class SitUiCollector(
  private val viewModel: SignalViewModel,
) : FlowCollector<SitUi> {
  override suspend fun emit(ui: SitUi) {
    viewModel.refreshSitPath()
  }
}
