package com.selmerex.signal.ui

import com.selmerex.signal.domain.ListLine

/**
 * SignalShell ▸ anon.
 */
internal class SignalAppUiKt_SignalShell_19_3_5_1_2_1_3_10_1(
    private val receiver: SignalViewModel,
) : Function1<ListLine, Unit> {
  /**
   * Passes the line straight to setListSubtitleLine, with no checks added here.
   */
  override operator fun invoke(line: ListLine) {
    receiver.setListSubtitleLine(line)
  }
}
