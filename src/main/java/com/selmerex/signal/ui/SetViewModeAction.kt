package com.selmerex.signal.ui

import com.selmerex.signal.domain.ViewMode

/**
 * The view picker's view-mode callback: sets the Live view mode.
 */
internal class SetViewModeAction(
    private val receiver: SignalViewModel,
) : Function1<ViewMode, Unit> {
  /**
   * Passes the mode straight to setViewMode, with no checks added here.
   */
  override operator fun invoke(mode: ViewMode) {
    receiver.setViewMode(mode)
  }
}
