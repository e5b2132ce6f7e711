/*
 * Holds the bold "View" label as reusable Row-scoped content for a button's composable slot.
 */
package com.selmerex.signal.alert

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object GuardAlertViewButton {
    val label: @Composable RowScope.() -> Unit = { Text("View", fontWeight = FontWeight.Bold) }
}
