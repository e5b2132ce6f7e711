/*
 * Shows the device detail destination from the shared UI state: a top bar with a back button and a
 * placeholder message when nothing is selected, otherwise DeviceDetailScreen for the selected
 * device. Back pops the navigation stack and clears the view model's selection. The fleet and hunt
 * actions first hand the device to the view model, then navigate, so the target route finds its
 * state already set.
 */
package com.selmerex.signal.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.selmerex.signal.R
import com.selmerex.signal.ui.screen.DeviceDetailScreen

/**
 * The "detail" route: the selected device, or a placeholder when none is selected.
 */
internal class DeviceDetailRoute(
    private val state: SignalUi,
    private val nav: NavHostController,
    private val vm: SignalViewModel,
) {
  @OptIn(ExperimentalMaterial3Api::class)
  @Composable
  operator fun invoke(
    scope: AnimatedContentScope,
    entry: NavBackStackEntry,
  ) {
    val selected = state.selected
    // Shared by both branches, so leaving from the placeholder or from the full screen pops the
    // route and clears the selection in the same way.
    val onBack: () -> Unit = {
      nav.popBackStack()
      vm.select(null)
    }
    if (selected == null) {
      Scaffold(
        topBar = {
          TopAppBar(
            title = {
              Text(stringResource(R.string.detail_title))
            },
            navigationIcon = {
              IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
              }
            },
          )
        },
      ) { padding ->
        Box(Modifier.padding(padding).padding(16.dp)) {
          Text(stringResource(R.string.device_detail_empty))
        }
      }
      // Returning here lets the immutable local selected be smart-cast to non-null for the rest of
      // the function.
      return
    }
    // watched is read from the view model on each composition rather than stored, so it reflects
    // the current watch list.
    DeviceDetailScreen(
      device = selected,
      vm = vm,
      watched = vm.isWatched(selected.key),
      onBack = onBack,
      onCreateFleetFromDevice = {
        vm.beginCreateFrom(selected)
        nav.navigate("fleets")
      },
      onHuntDetectedDevice = {
        vm.startHunt(selected)
        nav.navigate("hunt")
      },
      demoMode = state.settings.demoMode,
    )
  }
}
