/*
 * Connects the settings destination to SettingsScreen with three navigation callbacks: bookmarks,
 * pro settings and a live tour. The live tour's navigation is a lambda handed to the view model
 * instead of a direct call.
 */
package com.selmerex.signal.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.selmerex.signal.ui.screen.SettingsScreen

class SettingsRoute(
    private val state: SignalUi,
    private val vm: SignalViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onBookmarks: () -> Unit = remember(nav) {
            { nav.navigate("radio-bookmarks") }
        }
        val onProSettings: () -> Unit = remember(nav) {
            {
                nav.navigate("pro-settings") {
                    // If pro-settings is already on top of the stack, a repeated tap does not push
                    // a second copy.
                    launchSingleTop = true
                }
            }
        }
        val onLiveTour: () -> Unit = remember(vm, nav) {
            {
                // The tour switches to the live screen once it is ready
                vm.showLiveTour {
                    // This navigation runs only if the view model invokes the lambda, and
                    // launchSingleTop stops live from being stacked on live.
                    nav.navigate("live") {
                        launchSingleTop = true
                    }
                }
            }
        }
        SettingsScreen(state, vm, onBookmarks, onProSettings, onLiveTour)
    }
}
