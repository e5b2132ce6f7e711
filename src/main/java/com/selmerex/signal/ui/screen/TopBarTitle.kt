/*
 * Renders a device's top-bar title as a composable function object. A non-blank watch label from
 * the view model wins; otherwise the title is built from the device's fleet names through
 * listTitle.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.selmerex.signal.domain.MacUtil
import com.selmerex.signal.domain.Sighting
import com.selmerex.signal.ui.SignalViewModel

internal class TopBarTitle(

    private val vm: SignalViewModel,
    private val device: Sighting,
    private val demoMode: Boolean,
) {
    @Composable
    operator fun invoke() {
        // A blank watch label falls back to the device's own title
        val label = vm.watchLabelFor(device.key)?.takeIf { it.isNotBlank() } ?: device.fleetIds
            .map { id -> vm.fleetName(id) }
            .let { names -> device.listTitle(names) }
        // The label, the device's MAC and demoMode all go to MacUtil.redactMacIn, and its result
        // is the text shown, clipped to one line.
        Text(
            text = MacUtil.redactMacIn(label, device.mac, demoMode),
            maxLines = 1,
        )
    }
}
