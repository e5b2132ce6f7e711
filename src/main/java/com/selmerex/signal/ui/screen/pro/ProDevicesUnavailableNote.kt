/*
 * Shows a single muted line inside a lazy list stating that Protection is unavailable in this
 * build, in the medium body style.
 */
package com.selmerex.signal.ui.screen.pro

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.ProDevicesUnavailableNote() {
    Text("Protection is not available in this build.", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
}
