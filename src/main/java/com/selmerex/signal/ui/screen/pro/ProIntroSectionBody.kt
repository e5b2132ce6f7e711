/*
 * Renders the introductory body of the Protection section in a column: a paragraph on when alerts
 * are raised, then a muted explanation of the three alert levels.
 */
package com.selmerex.signal.ui.screen.pro

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun ColumnScope.ProIntroSectionBody() {
    // The default color at medium size marks this as the main description.
    Text(
        "Protection watches the Bluetooth devices around you and the " +
            "places you visit. It raises a local alert when one device keeps appearing far " +
            "from where you first saw it, or when a device travels with you for long enough " +
            "to look like it is following.",
        style = MaterialTheme.typography.bodyMedium,
    )
    // The smaller, muted style sets the level definitions apart as supporting detail.
    Text(
        "A Caution is a prompt to look around. A Danger is the same " +
            "message with urgency and a persistent alert until you acknowledge it. A Note " +
            "does not raise an alert.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
