/*
 * Renders one label and value pair as two stacked texts: a small muted label above a body-sized
 * value.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp

/** One labelled row of the device detail view; [mono] sets raw values (hex, codes) in monospace. */
@Composable
fun Meta(key: String, detail: String, mono: Boolean = false) {
    // The 4 dp vertical padding on each row leaves 8 dp between neighbouring rows when several are
    // stacked.
    Column(Modifier.padding(vertical = 4.dp)) {
        Text(
            text = key,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Passing null as fontFamily keeps the family set by bodyMedium, so only mono rows change
        // typeface.
        Text(
            text = detail,
            style = MaterialTheme.typography.bodyMedium,
            fontFamily = if (mono) FontFamily.Monospace else null,
        )
    }
}
