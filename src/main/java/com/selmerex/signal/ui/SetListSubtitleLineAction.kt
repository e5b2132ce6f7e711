package com.selmerex.signal.ui

import com.selmerex.signal.domain.ListLine

/**
 * The view picker's subtitle-line callback: sets the list subtitle line.
 */
internal class SetListSubtitleLineAction(
    private val receiver: SignalViewModel,
) : Function1<ListLine, Unit> {
  /**
   * Passes the line straight to setListSubtitleLine, with no checks added here.
   */
  override operator fun invoke(line: ListLine) {
    receiver.setListSubtitleLine(line)
  }
}
