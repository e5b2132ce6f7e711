/*
 * Builds a one-line radio tally for the outline, adding the unmatched, multi-class and
 * hidden-empty counts only when they are above zero.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import com.selmerex.signal.domain.ClassSlice
import com.selmerex.signal.domain.Sighting

internal class OutlineSummaryText(
    private val slices: List<ClassSlice>,
    private val devices: List<Sighting>,
    private val unmatched: Int,
    private val multi: Int,
    private val hideEmpty: Boolean,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The tally names the empty classes when they are hidden.
        val emptyCount = slices.count { it.radios.isEmpty() }
        // For example, 12 devices, 2 unmatched, 0 multi and 3 hidden empty classes gives "12
        // radios · 2 unmatched · 3 empty hidden".
        val summary = buildString {
            append("${devices.size} radios")
            if (unmatched > 0) append(" · $unmatched unmatched")
            if (multi > 0) append(" · $multi in more than one class")
            // Empty classes are counted even when they are shown, but the count is appended only
            // when hideEmpty is true.
            if (hideEmpty && emptyCount > 0) append(" · $emptyCount empty hidden")
        }
        Text(
            summary,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
