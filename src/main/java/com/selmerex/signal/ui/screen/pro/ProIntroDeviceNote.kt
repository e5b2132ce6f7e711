/*
 * Renders two stacked paragraphs in a column on the limits of Protection: first why
 * address-rotating devices cannot be linked across visits, then a muted caveat on what an alert
 * means.
 */
package com.selmerex.signal.ui.screen.pro

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun ColumnScope.ProIntroDeviceNote() {
    // The default color at medium size marks this as the main point.
    Text(
        "Phones and retail tags rotate their Bluetooth address, often every " +
            "15 minutes. If a device rotates between two visits, Protection cannot prove it " +
            "is the same device and will not claim it is. It will still catch a phone that " +
            "stays with you on one trip.",
        style = MaterialTheme.typography.bodyMedium,
    )
    // Smaller, muted text sets this caveat apart as secondary to the first paragraph.
    Text(
        "Protection is not direction-finding, not a camera, and not " +
            "proof that someone intends you harm. Treat every alert as a reason to look, not " +
            "a conclusion. A device that never shows a stable fingerprint can only be silenced " +
            "for the current protection session, because its next address is a new identity.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}
