/*
 * Renders a small, muted subtitle inside a lazy list explaining which devices are listed and that
 * each fingerprint is a one-way pseudonym rather than a MAC.
 */
package com.selmerex.signal.ui.screen.pro

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun LazyItemScope.ProDevicesSubtitle() {
    // The two string pieces join into one paragraph.
    Text(
        "Every stable device seen while Protection is on. Mark your own device mine " +
            "or allowlisted before it ever alerts. The fingerprint is a one-way pseudonym, not a MAC.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
