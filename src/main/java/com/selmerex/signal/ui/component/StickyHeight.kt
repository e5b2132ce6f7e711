package com.selmerex.signal.ui.component

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity

/** Holds [content] at the tallest height it has had (per [key]), so changing text does not make the screen jump. */
@Composable
fun StickyHeight(key: String, content: @Composable () -> Unit) {
    val tallest = remember(key) { mutableIntStateOf(0) }
    val minHeight = with(LocalDensity.current) { tallest.intValue.toDp() }
    Box(Modifier.heightIn(min = minHeight).onSizeChanged { if (it.height > tallest.intValue) tallest.intValue = it.height }) {
        content()
    }
}
