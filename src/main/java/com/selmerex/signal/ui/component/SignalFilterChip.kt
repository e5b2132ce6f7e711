package com.selmerex.signal.ui.component

import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The app's toggle chip: [selected] fills it; [icon] leads the label when given. */
@Composable
fun SignalFilterChip(
    selected: Boolean,
    onClick: () -> Unit,
    label: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    icon: (@Composable () -> Unit)? = null,
) {
    FilterChip(selected = selected, onClick = onClick, label = label, modifier = modifier, leadingIcon = icon)
}
