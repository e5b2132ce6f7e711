/*
 * Supplies the row-scoped label of a button for turning on location tagging.
 */
package com.selmerex.signal.ui.screen.pro

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.ProIntroLocationButtonLabel() {
    Text("Turn on location tagging")
}
