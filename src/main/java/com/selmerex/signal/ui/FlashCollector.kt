/*
 * Handles each alerted device key by revealing its outline, stamping its alert time, adding it to
 * the alerted set and flashing it for one second. flashUntil maps keys to their expiry times, and
 * _flashKeys mirrors its key set.
 */
package com.selmerex.signal.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

internal class FlashCollector(
  private val viewModel: SignalViewModel,
  private val scope: CoroutineScope,
) : FlowCollector<String> {
  override suspend fun emit(key: String) {
    viewModel.revealOutlineFor(key)
    viewModel.lastAlertAt.update { it + (key to System.currentTimeMillis()) }
    viewModel._alertedKeys.update { it + key }
    val now = System.currentTimeMillis()
    val until = now + 1000L
    viewModel.flashUntil[key] = until
    viewModel._flashKeys.value = viewModel.flashUntil.keys.toSet()
    if (viewModel.app.config.settings.snapToBeep) {
      // Bumping seq yields a new snapshot even when the same key beeps twice in a row.
      viewModel._beepSnap.update { it.copy(it.seq + 1, key) }
    }
    // Clear the flash after a second unless the key was flashed again meanwhile.
    scope.launch {
      delay(1000L)
      if (viewModel.flashUntil[key] == until) {
        viewModel.flashUntil.remove(key)
        viewModel._flashKeys.value = viewModel.flashUntil.keys.toSet()
      }
    }
  }
}
