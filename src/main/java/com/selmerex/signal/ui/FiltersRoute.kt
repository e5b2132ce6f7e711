/*
 * Renders the filters destination by passing the shared UI state and view model straight to
 * FiltersScreen, with no callbacks or navigation of its own.
 */
package com.selmerex.signal.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

import com.selmerex.signal.ui.screen.FiltersScreen

class FiltersRoute(
    private val state: SignalUi,
    private val vm: SignalViewModel,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        FiltersScreen(state, vm)
    }
}
