package com.selmerex.signal.ui

import com.selmerex.signal.domain.ViewMode

/**
 * SignalShell ▸ anon.
 */
internal class SignalAppUiKt_SignalShell_19_3_5_1_2_1_3_1_1(
    private val receiver: SignalViewModel,
) : Function1<ViewMode, Unit> {
  /**
   * Passes the mode straight to setViewMode, with no checks added here.
   */
  override operator fun invoke(mode: ViewMode) {
    receiver.setViewMode(mode)
  }
}
