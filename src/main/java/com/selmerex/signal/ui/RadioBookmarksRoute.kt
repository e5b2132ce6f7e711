/*
 * Shows the bookmarked radios. Back pops one entry. Picking a radio passes its key to vm.select
 * and then navigates to "detail", which shows its placeholder while state.selected is null.
 */
package com.selmerex.signal.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.selmerex.signal.ui.screen.RadioBookmarksScreen

/**
 * The "radio-bookmarks" route: the bookmarked radios; picking one opens it in detail.
 */
internal class RadioBookmarksRoute(
    private val state: SignalUi,
    private val vm: SignalViewModel,
    private val nav: NavHostController,
) {
  @Composable
  operator fun invoke(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
  ) {
    // Selection is set before navigate, so the detail route can read the chosen radio from state.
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
