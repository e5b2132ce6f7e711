/*
 * Lists Wi-Fi vendor-specific information elements, and each one gets a row labelled with its OUI,
 * an optional type, the vendor name from RadioDb and any payload hex.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.selmerex.signal.domain.RadioDb
import com.selmerex.signal.domain.RadioFacts
import com.selmerex.signal.domain.Sighting
import com.selmerex.signal.domain.VendorIeRecord
import com.selmerex.signal.domain.hexSpaced

/** Wi-Fi vendor-specific tags; falls back to the bare OUIs seen on the sighting. */
internal class WifiVendorTagsSection(
    private val facts: RadioFacts,
    private val device: Sighting,
) {

    @Composable
    fun ColumnScope.Content() {
        Section("Wi-Fi vendor tags")
        // When no parsed elements exist, the bare OUIs become placeholders with type -1 and empty
        // data, so they render with no type suffix and no hex line.
        val vendors = facts.vendorIes.ifEmpty {
            device.vendorIeOuis.map { VendorIeRecord(it, -1, "") }
        }
        for (ie in vendors) {
            val vendor = RadioDb.vendorForOui24(ie.oui)
            // A negative type means the type is unknown and adds nothing to the label, while type
            // 4 adds " type 4".
            val tag = if (ie.type >= 0) " type %d".format(ie.type) else ""
            Meta(
                "Vendor OUI ${ie.oui}$tag",
                buildString {
                    append(vendor ?: "Unknown IEEE OUI")
                    append(" — extra AP information element, not the SSID.")
                    // The hex payload goes on a second line and is added only when data exists.
                    if (ie.dataHex.isNotBlank()) append("\n${hexSpaced(ie.dataHex)}")
                },
            )
        }
    }
}
