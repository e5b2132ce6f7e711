/*
 * Hosts the live destination. LiveScreen receives the navigation controller itself, so any
 * navigation from the live screen happens inside that screen.
 */
package com.selmerex.signal.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.selmerex.signal.ui.screen.LiveScreen

class LiveRoute(
    private val state: SignalUi,
    private val vm: SignalViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A full-size BoxWithConstraints gives LiveScreen the whole area, with its constraints
        // known to the content.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            LiveScreen(state, vm, nav)
        }
    }
}
