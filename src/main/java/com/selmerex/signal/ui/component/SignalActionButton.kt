/*
 * Forwards its arguments unchanged to Material 3 Button, giving callers one entry point for filled
 * buttons.
 */
package com.selmerex.signal.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** The app's filled action button. */
@Composable
fun SignalActionButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // Button's other styling parameters keep their defaults.
    Button(onClick = onClick, modifier = modifier, enabled = enabled, content = content)
}
