/*
 * Shows a muted note inside a lazy list saying that no stable devices are recorded yet, and which
 * two conditions must hold for recording.
 */
package com.selmerex.signal.ui.screen.pro

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun LazyItemScope.ProDevicesEmptyNote() {
    // The 12dp top padding adds space above the note.
    Text(
        "No stable devices recorded yet. Protection records fingerprints while it is enabled " +
            "and location tagging is on.",
        modifier = Modifier.padding(top = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}
