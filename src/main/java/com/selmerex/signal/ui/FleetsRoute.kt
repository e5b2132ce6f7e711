package com.selmerex.signal.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.selmerex.signal.ui.screen.FleetsScreen

class FleetsRoute(
    private val state: SignalUi,
    private val vm: SignalViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Remembered on nav so FleetsScreen gets the same lambda across recompositions. A
        // non-inclusive pop keeps the existing candidates entry and its state.
        val toCandidates: () -> Unit = remember(nav) {
            {
                // Return to an existing candidates entry, or open a new one if none is on the stack
                if (!nav.popBackStack("candidates", false)) {
                    nav.navigate("candidates")
                }
            }
        }
        FleetsScreen(state, vm, toCandidates)
    }
}
