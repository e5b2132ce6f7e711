/*
 * Wires the reports destination to ReportsScreen. The two export actions open save-file launchers,
 * each given a suggested name from the view model. The candidates action starts the signature
 * search and opens candidates. The path action opens detail only when the view model accepts the
 * key.
 */
package com.selmerex.signal.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.selmerex.signal.ui.screen.ReportsScreen

class ReportsRoute(
    private val state: SignalUi,
    private val vm: SignalViewModel,
    private val saveLauncher: ManagedActivityResultLauncher<String, *>,
    private val sitSaveLauncher: ManagedActivityResultLauncher<String, *>,
    private val nav: NavHostController,
    private val export: State<ExportUi>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Reading the State value here makes this route recompose when the export state changes,
        // so the screen gets the current active flag.
        val active = export.value.active
        val onExport: () -> Unit = remember(saveLauncher, vm) {
            { saveLauncher.launch(vm.suggestedExportName()) }
        }
        val onSitExport: () -> Unit = remember(sitSaveLauncher, vm) {
            { sitSaveLauncher.launch(vm.suggestedSitExportName()) }
        }
        val onCandidates: () -> Unit = remember(vm, nav) {
            {
                vm.startSignatureCandidates()
                nav.navigate("candidates")
            }
        }
        val onOpenPath: (String) -> Unit = remember(vm, nav) {
            { key ->
                if (vm.openPathRadio(key)) {
                    // Reached only when openPathRadio returns true; on false the user stays on
                    // reports.
                    nav.navigate("detail")
                }
            }
        }
        ReportsScreen(state, vm, active, onExport, onSitExport, onCandidates, onOpenPath)
    }
}
