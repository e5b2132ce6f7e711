/*
 * Draws a section heading as medium title text in the theme's primary colour.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Heading of one section of the device detail view. */
@Composable
fun Section(title: String) {
    // 16dp above separates the heading from the previous section; 4dp below keeps it close to its
    // own rows.
    Text(
        text = title,
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.primary,
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
    )
}
