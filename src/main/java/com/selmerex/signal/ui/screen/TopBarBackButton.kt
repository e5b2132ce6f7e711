/*
 * Supplies the top bar's back button as a composable function object: an icon button that calls
 * onBack when tapped.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class TopBarBackButton(
    private val onBack: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The auto-mirrored arrow flips in right-to-left layouts, and the content description
        // gives screen readers a label.
        IconButton(onClick = onBack, content = {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
            )
        })
    }
}
