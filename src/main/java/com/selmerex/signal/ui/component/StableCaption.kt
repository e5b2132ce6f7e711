package com.selmerex.signal.ui.component

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.clearAndSetSemantics

/** A caption showing [text] at the height of the tallest of [candidates], so switching between them does not move the screen. */
@Composable
fun StableCaption(text: String, candidates: Array<String>) {
    Box {
        for (c in candidates) {
            Text(c, Modifier.alpha(0f).clearAndSetSemantics {}, style = MaterialTheme.typography.bodySmall)
        }
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}
