/*
 * Binds the candidates destination to CandidatesScreen. It reads demo mode from the shared UI
 * state and passes a back action that pops the stack. It also passes a pick action that starts
 * creation from the chosen candidate, then goes to fleets.
 */
package com.selmerex.signal.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.selmerex.signal.domain.SignatureCandidate
import com.selmerex.signal.ui.screen.CandidatesScreen

class CandidatesRoute(
    private val vm: SignalViewModel,
    private val state: SignalUi,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val demoMode = state.settings.demoMode
        val onBack: () -> Unit = remember(nav) {
            { nav.popBackStack() }
        }
        // Remembered with vm and nav as keys, so the callback keeps one identity across
        // recompositions.
        val onPick: (SignatureCandidate) -> Unit = remember(vm, nav) {
            { candidate ->
                vm.beginCreateFromCandidate(candidate)
                nav.navigate("fleets")
            }
        }
        CandidatesScreen(vm, demoMode, onBack, onPick)
    }
}
