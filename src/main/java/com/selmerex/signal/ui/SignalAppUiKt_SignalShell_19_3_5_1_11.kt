package com.selmerex.signal.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.selmerex.signal.ui.screen.RadioBookmarksScreen

/**
 * SignalShell ▸ anon.
 */
internal class SignalAppUiKt_SignalShell_19_3_5_1_11(
    private val state: SignalUi,
    private val vm: SignalViewModel,
    private val nav: NavHostController,
) : Function4<AnimatedContentScope, NavBackStackEntry, Composer, Int, Unit> {
  @Composable
  override operator fun invoke(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
    composer: Composer,
    i: Int,
  ) {
    RadioBookmarksScreen(
      state = state,
      vm = vm,
      onBack = { nav.popBackStack() },
      onSelect = { key ->
      vm.select(key)
      nav.navigate("detail")
    },
    )
  }
}
