/*
 * Shows the hunt screen for the "hunt" route, with the beep, vibrate and demo settings taken from
 * the state this route was built with. Stopping calls vm.stopHunt and then pops one entry.
 */
package com.selmerex.signal.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.selmerex.signal.ui.screen.HuntScreen

/**
 * The "hunt" route: the hunt screen; stopping ends the hunt and goes back.
 */
internal class HuntRoute(
    private val state: SignalUi,
    private val vm: SignalViewModel,
    private val nav: NavHostController,
) {
  @Composable
  operator fun invoke(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
  ) {
    // onStop ends the hunt in vm first and only then leaves the route.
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
