package com.selmerex.signal.ui.screen

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit

/** A small text style with a tight line height, for hint lines above chip rows. */
internal fun compactLine(fontSize: TextUnit, lineHeight: TextUnit): TextStyle =
    TextStyle(fontSize = fontSize, lineHeight = lineHeight)
