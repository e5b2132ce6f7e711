package com.selmerex.signal.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.selmerex.signal.ui.screen.HuntScreen

/**
 * SignalShell ▸ anon.
 */
internal class SignalAppUiKt_SignalShell_19_3_5_1_13(
    private val state: SignalUi,
    private val vm: SignalViewModel,
    private val nav: NavHostController,
) {
  @Composable
  operator fun invoke(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
  ) {
    HuntScreen(
      vm = vm,
      onStop = {
        vm.stopHunt()
        nav.popBackStack()
      },
      demoMode = state.settings.demoMode,
      huntBeep = state.settings.huntBeep,
      huntVibrate = state.settings.huntVibrate,
    )
  }
}
