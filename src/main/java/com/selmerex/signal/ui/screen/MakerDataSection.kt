/*
 * Lists every manufacturer-specific record in order, and each record gets a company row, then the
 * rows decoded by BleAdParser, then its raw payload. An empty list leaves just the heading.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.selmerex.signal.domain.MfgRecord
import com.selmerex.signal.domain.RadioDb
import com.selmerex.signal.domain.hexSpaced
import com.selmerex.signal.radio.BleAdParser

/** Manufacturer-specific advertisement blobs by Bluetooth SIG company ID. */
internal class MakerDataSection(private val mfg: List<MfgRecord>) {

    @Composable
    fun ColumnScope.Content() {
        Section("Maker data inside the ad")
        for (m in mfg) {
            // A company ID missing from RadioDb still gets a row, with this fallback text in place
            // of a name.
            val company = RadioDb.company(m.companyId) ?: "Not in the Bluetooth company list"
            Meta(
                "Bluetooth company 0x%04X".format(m.companyId),
                "$company\nThis ID is assigned by the Bluetooth SIG and is carried in manufacturer-specific data.",
            )
            for ((label, value) in BleAdParser.mfgDecodedFields(m)) {
                Meta(label, value)
            }
            if (m.dataHex.isNotBlank()) {
                // Two hex characters make one byte, so "4C0012" is reported as 3 bytes.
                Meta("Raw payload (${m.dataHex.length / 2} bytes)", hexSpaced(m.dataHex), mono = true)
            }
        }
    }
}
