/*
 * Renders the Identity section of a device's detail view as column content. It shows a heading,
 * then the radio type, an address explanation, the maker or the raw OUI, and a hidden-SSID note
 * when that applies.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.selmerex.signal.domain.DeviceExplain
import com.selmerex.signal.domain.RadioKind
import com.selmerex.signal.domain.Sighting

internal class IdentitySection(
    private val device: Sighting,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Section(title = "Identity")
        // vendorLine is computed once before any rows are emitted; a null result decides that the
        // raw OUI row is shown instead of a maker row.
        val vendor = vendorLine(device)
        // Any kind other than WIFI is described as Bluetooth Low Energy.
        Meta(
            key = "Radio",
            detail = if (device.kind == RadioKind.WIFI) "Wi-Fi access point (beaconing a network)" else "Bluetooth Low Energy advertiser",
        )
        Meta(
            key = "Address",
            detail = DeviceExplain.addressExplain(device),
        )
        if (vendor != null) {
            Meta(key = "Who made it", detail = vendor)
        } else {
            Meta(key = "OUI (vendor prefix)", detail = "${device.oui} — no IEEE match; randomized addresses usually have none")
        }
        // This row appears only for hidden networks; a device with a visible SSID adds nothing
        // here.
        if (device.hiddenSsid) {
            Meta(key = "Network name (SSID)", detail = "Hidden — the AP is beaconing but not publishing a name")
        }
    }
}
