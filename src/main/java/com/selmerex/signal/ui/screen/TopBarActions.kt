/*
 * Supplies the top bar's action area as a composable function object holding one bookmark button
 * that toggles whether the device is watched.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Bookmark
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import com.selmerex.signal.domain.Sighting
import com.selmerex.signal.ui.SignalViewModel

internal class TopBarActions(
    private val vm: SignalViewModel,
    private val device: Sighting,
    private val watched: Boolean,
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The icon reads the watched flag captured at construction, not live view-model state. The
        // caller must rebuild this object with a fresh flag after toggleWatchDevice, or the
        // bookmark icon will not change.
        IconButton(onClick = { vm.toggleWatchDevice(device) }, content = {
            Icon(
                imageVector = if (watched) Icons.Outlined.Bookmark else Icons.Outlined.BookmarkBorder,
                contentDescription = "Watch",
            )
        })
    }
}
