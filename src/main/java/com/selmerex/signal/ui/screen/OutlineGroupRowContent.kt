package com.selmerex.signal.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * Group glyph centered in a box; drawn at 0.55 alpha when the group is empty, else fully opaque.
 */
internal fun outlineGroupRowContent(
    glyph: ImageVector,
    title: String,
    mark: Color,
    empty: Boolean,
): @Composable () -> Unit = {
    Box(contentAlignment = Alignment.Center) {
        // The title doubles as the accessibility description. copy replaces only the alpha, so an
        // empty group keeps the mark's hue and just fades.
        Icon(
            imageVector = glyph,
            contentDescription = title,
            modifier = Modifier.size(16.dp),
            tint = mark.copy(alpha = if (empty) 0.55f else 1f),
        )
    }
}
