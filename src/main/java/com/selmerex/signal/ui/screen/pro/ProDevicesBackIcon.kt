/*
 * Draws a back arrow icon labelled "Back" for screen readers.
 */
package com.selmerex.signal.ui.screen.pro

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
private fun ProDevicesBackIcon() {
    // Auto-mirrored, so the arrow points right in right-to-left layouts.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
}
