/*
 * Renders the disk-logging part of the settings screen inside a column: a switch for logging, a
 * caption for its current state, sliders for the rotation size and the stale timeout, and a line
 * of log statistics. Each slider keeps a remembered local value and a dragging flag. Moves change
 * only the local value, and the setting is written through vm.updateSettings when the drag ends. A
 * LaunchedEffect keyed on the stored setting copies outside changes into the local value unless a
 * drag is in progress.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.selmerex.signal.domain.AppSettings
import com.selmerex.signal.ui.SignalUi
import com.selmerex.signal.ui.SignalViewModel
import com.selmerex.signal.ui.component.SignalSlider
import com.selmerex.signal.ui.component.SignalSwitch
import com.selmerex.signal.ui.component.StableCaption
import com.selmerex.signal.ui.component.StickyHeight

@Composable
internal fun ColumnScope.SettingsSectionContent(
    settings: AppSettings,
    vm: SignalViewModel,
    state: SignalUi,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            "Write detections to disk",
            Modifier.weight(1.0f),
        )
        // Toggling calls onLoggingChanged, which writes the new flag straight to settings with no
        // local copy.
        SignalSwitch(
            settings.loggingEnabled,
            { enabled -> onLoggingChanged(vm, enabled) },
        )
    }
    // The array lists both texts this caption can show, and the first argument is always one of
    // them.
    StableCaption(
        if (settings.loggingEnabled) {
            "Logging is on. New detections are appended to the " +
                    "rotating file."
        } else {
            "Logging is off. Scanning still runs; nothing new is " +
                    "written until you turn this back on."
        },
        arrayOf(
            "Logging is on. New detections are appended to the " +
                    "rotating file.",
            "Logging is off. Scanning still runs; nothing new is " +
                    "written until you turn this back on.",
        ),
    )
    Text(
        "The rotating file is JSON lines (one hear per line). " +
                "Reports \u2192 Log \u2192 Format writes CSV, JSON lines, GPX, KML, or WiGLE when you Share or Save.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )

    // Slider values are kept locally while dragging and only written to settings when the drag finishes.
    val rotateDrag = remember { mutableIntStateOf(settings.logRotateKb) }
    val rotateDragging = remember { mutableStateOf(false) }
    // This reruns whenever the stored value changes. The dragging check keeps an outside update
    // from overwriting the number the user is holding.
    LaunchedEffect(settings.logRotateKb) {
        if (!isRotateDragging(rotateDragging)) {
            setRotateDrag(rotateDrag, settings.logRotateKb)
        }
    }
    Text("Rotate at ${rotateDragValue(rotateDrag)} KB")
    // The slider reports floats. onRotateChanged truncates and clamps them to whole KB in
    // 128..4096 before storing.
    SignalSlider(
        rotateDragValue(rotateDrag).toFloat(),
        { value -> onRotateChanged(rotateDragging, rotateDrag, value) },
        valueRange = 128.0f..4096.0f,
        onValueChangeFinished = { onRotateFinished(vm, rotateDrag, rotateDragging) },
    )

    val staleDrag = remember { mutableIntStateOf(settings.staleSec) }
    val staleDragging = remember { mutableStateOf(false) }
    LaunchedEffect(settings.staleSec) {
        if (!isStaleDragging(staleDragging)) {
            setStaleDrag(staleDrag, settings.staleSec)
        }
    }
    Text("Stale after ${staleDragValue(staleDrag)}s")
    SignalSlider(
        staleDragValue(staleDrag).toFloat(),
        { value -> onStaleChanged(staleDragging, staleDrag, value) },
        valueRange = 15.0f..180.0f,
        onValueChangeFinished = { onStaleFinished(vm, staleDrag, staleDragging) },
    )

    // Integer division by 1024 rounds down, so 1500 bytes on disk shows as 1 KB and anything under
    // 1024 bytes shows as 0 KB.
    StickyHeight("log-stats") {
        Text(
            "${state.logLines} lines this session  \u00b7  ${vm.logBytes() / 1024}" +
                    " KB on disk. Share, Save, and Reset / clear log are on the Reports tab.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * copy keeps every other setting as it was and replaces only loggingEnabled.
 */
private fun onLoggingChanged(vm: SignalViewModel, enabled: Boolean) {
    vm.updateSettings { settings ->
        settings.copy(loggingEnabled = enabled)
    }
}

/**
 * The flag is set on every move, not only the first, so it stays true for the whole drag.
 */
private fun onRotateChanged(rotateDragging: MutableState<Boolean>, rotateDrag: MutableIntState, value: Float) {
    setRotateDragging(rotateDragging, true)
    // toInt truncates toward zero, so 300.9 becomes 300. The clamp holds the value inside the
    // slider range even if a float lands just outside it.
    setRotateDrag(rotateDrag, value.toInt().coerceIn(128, 4096))
}

/**
 * The last local value is saved first and the flag is cleared after. When the effect reruns for
 * the new setting, it copies in that same number.
 */
private fun onRotateFinished(vm: SignalViewModel, rotateDrag: MutableIntState, rotateDragging: MutableState<Boolean>) {
    vm.updateSettings { s ->
        s.copy(logRotateKb = rotateDragValue(rotateDrag))
    }
    setRotateDragging(rotateDragging, false)
}

/**
 * This works the same way as onRotateChanged, but whole seconds are clamped to 15..180.
 */
private fun onStaleChanged(staleDragging: MutableState<Boolean>, staleDrag: MutableIntState, value: Float) {
    setStaleDragging(staleDragging, true)
    setStaleDrag(staleDrag, value.toInt().coerceIn(15, 180))
}

/**
 * This saves the dragged seconds and then clears the flag, in the same order as onRotateFinished.
 */
private fun onStaleFinished(vm: SignalViewModel, staleDrag: MutableIntState, staleDragging: MutableState<Boolean>) {
    vm.updateSettings { s ->
        s.copy(staleSec = staleDragValue(staleDrag))
    }
    setStaleDragging(staleDragging, false)
}

/**
 * This accessor and the ones below only read or write the value held in the given Compose state.
 */
private fun isRotateDragging(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setRotateDragging(state: MutableState<Boolean>, rotateDragging: Boolean) {
    state.value = rotateDragging
}

private fun rotateDragValue(state: MutableIntState): Int {
    return state.intValue
}

private fun setRotateDrag(state: MutableIntState, rotateDrag: Int) {
    state.intValue = rotateDrag
}

private fun isStaleDragging(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setStaleDragging(state: MutableState<Boolean>, staleDragging: Boolean) {
    state.value = staleDragging
}

private fun staleDragValue(state: MutableIntState): Int {
    return state.intValue
}

private fun setStaleDrag(state: MutableIntState, staleDrag: Int) {
    state.intValue = staleDrag
}
