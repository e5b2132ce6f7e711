/*
 * Draws a full-screen black layer at 55% alpha behind the expanded scan controls. Tapping it tells
 * the view model to collapse them.
 */
package com.selmerex.signal.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * The dimming scrim behind the open scan controls on the Live tab.
 */
internal class ScanControlsScrim(
    private val vm: SignalViewModel,
) {
  @Composable
  operator fun invoke(scope: AnimatedVisibilityScope) {
    // Filling the whole area means any tap outside the controls lands here and closes them.
    Box(
      Modifier
        .fillMaxSize()
        .background(Color.Black.copy(alpha = 0.55f))
        .clickable { vm.setScanControlsExpanded(false) },
    )
  }
}
