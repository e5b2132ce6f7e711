/*
 * Renders a paragraph in a column describing what Protection stores locally, how long it is kept,
 * and what is sent to and pulled back from the remote dashboard.
 */
package com.selmerex.signal.ui.screen.pro

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun ColumnScope.ProIntroDataNote() {
    // The 30-day retention and the upload description are fixed text, not read from settings, so
    // any change to those rules needs this wording edited too.
    Text(
        "Incidents, places and device fingerprints live in a local database on this " +
            "phone and are deleted after 30 days. Owned and allowlisted device records are " +
            "kept until you reverse them, and you can delete the local data at any time. " +
            "With Protection on and this phone activated, each incident and the current " +
            "radar snapshot are uploaded to your Acme Beacon dashboard under this device's " +
            "activation, and the dashboard can pull back the known people and suppressed " +
            "hashes you set. Raw MAC addresses are not uploaded.",
        style = MaterialTheme.typography.bodyMedium,
    )
}
