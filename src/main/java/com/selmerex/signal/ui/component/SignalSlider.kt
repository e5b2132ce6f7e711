package com.selmerex.signal.ui.component

import androidx.compose.material3.Slider
import androidx.compose.runtime.Composable

/** The app's slider; [onValueChangeFinished] runs once when the drag ends. */
@Composable
fun SignalSlider(
    value: Float,
    onValueChange: (Float) -> Unit,
    valueRange: ClosedFloatingPointRange<Float>,
    onValueChangeFinished: () -> Unit,
) {
    Slider(value = value, onValueChange = onValueChange, valueRange = valueRange, onValueChangeFinished = onValueChangeFinished)
}
