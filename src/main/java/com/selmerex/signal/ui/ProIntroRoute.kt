package com.selmerex.signal.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.selmerex.signal.ui.screen.pro.ProIntroScreen

/**
 * The Protection intro route ([PRO_INTRO_ROUTE]) inside the shell.
 */
internal class ProIntroRoute(
    private val proVm: ProViewModel,
    private val state: SignalUi,
    private val nav: NavHostController,
    private val vm: SignalViewModel,
) {
  @Composable
  operator fun invoke(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
  ) {
    // onBack and onDone both pop one entry, so finishing leaves this screen exactly as back does.
    ProIntroScreen(
      proVm = proVm,
      tagLocation = state.settings.tagLocation,
      onBack = { nav.popBackStack() },
      onEnableTagLocation = {
        vm.updateSettings {
          // This callback only sets purchasePaywallPending in settings. It does not navigate or
          // open anything itself.
          it.copy(purchasePaywallPending = true)
        }
      },
      onDone = { nav.popBackStack() },
    )
  }
}
