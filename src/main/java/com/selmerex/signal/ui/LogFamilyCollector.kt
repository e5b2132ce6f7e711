package com.selmerex.signal.ui

import com.selmerex.signal.data.readRadios
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class LogFamilyCollector(
  private val scope: CoroutineScope,
  private val viewModel: SignalViewModel,
) : FlowCollector<String?> {
  override suspend fun emit(key: String?) {
    // A null key skips the read and leaves familyLog untouched.
    if (key == null) return
    // A failed read is caught here, so it does not end the collection.
    runCatching { viewModel.app.logs.readRadios { _, _ -> } }
      .onSuccess { radios ->
        viewModel.familyLog.value = FamilyLogSnap(radios, loaded = true)
      }.onFailure {
        // Mark as loaded even when the log could not be read, keeping the previous radios.
        viewModel.familyLog.value = viewModel.familyLog.value.copy(loaded = true)
      }
  }
}
