/*
 * Composable back arrow for the app chrome, drawn only for routes where
 * RadarChrome.showsBackToRadar returns true, that takes the user back to the radar destination.
 */
package com.selmerex.signal.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

internal class BackToRadarButton(
    private val route: String,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke() {
        if (RadarChrome.showsBackToRadar(route)) {
            // With inclusive set to false, entries above radar are popped but radar itself stays
            // on the stack; keying remember on nav reuses one click lambda across recompositions.
            val onBack: () -> Unit = remember(nav) { { nav.popBackStack("radar", false) } }
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back")
            }
        }
    }
}
