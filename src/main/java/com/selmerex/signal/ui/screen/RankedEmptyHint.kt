/*
 * Shows the ranked list's empty-state text inside a lazy item, either the supplied hint or a
 * default explanation, padded 24 dp and styled with the theme's bodyMedium and onSurfaceVariant.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class RankedEmptyHint(
    private val emptyHint: String?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Text(
            emptyHint
                ?: "No live emitters match the current filter. If this just emptied, the OS may" +
                " be between scan windows — the last set is held and should return without a" +
                " burst. Use Timeline for recent disappearances.",
            modifier = Modifier.padding(24.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
