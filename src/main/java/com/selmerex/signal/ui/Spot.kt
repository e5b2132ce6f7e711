/*
 * Pairs a target rectangle with title and body text, a second box rectangle and an offset.
 */
package com.selmerex.signal.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

internal data class Spot(
    val target: Rect,
    val title: String,
    val body: String,
    val box: Rect,
    val from: Offset,
)
