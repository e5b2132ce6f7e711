package com.selmerex.signal.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** Zero insets, so nested top bars don't add status-bar or navigation padding. */
val NestedTabInsets: WindowInsets = WindowInsets(0, 0, 0, 0)

/**
 * Shared compact top bar for nested screens.
 * It drops Material3's default window insets and uses a 40dp height.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NestedTopBar(
    title: String,
    navigationIcon: @Composable () -> Unit = {},
    actions: @Composable RowScope.() -> Unit = {},
) {
    // Both slots default to empty, so a bare title still renders; titleMedium keeps the text sized
    // for the 40dp bar.
    TopAppBar(
        title = { Text(title, style = MaterialTheme.typography.titleMedium) },
        navigationIcon = navigationIcon,
        actions = actions,
        expandedHeight = 40.dp,
        windowInsets = NestedTabInsets,
    )
}
