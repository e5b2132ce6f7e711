/*
 * Shows the advertised service UUIDs with their known names, and then the decoded fields and raw
 * hex for each service-data entry. The heading appears only when UUIDs exist, so service-data rows
 * can render without it.
 */
package com.selmerex.signal.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.selmerex.signal.domain.AdvPayloadDecoder
import com.selmerex.signal.domain.DeviceExplain
import com.selmerex.signal.domain.RadioFacts
import com.selmerex.signal.domain.Sighting
import com.selmerex.signal.domain.hexSpaced

/** GATT service UUIDs + service data. */
internal class ServicesSection(
    private val device: Sighting,
    private val facts: RadioFacts,
) {

    @Composable
    fun ColumnScope.Content() {
        if (device.serviceUuids.isNotEmpty()) {
            Section("Services it offers")
            Meta(
                "Service IDs",
                device.serviceUuids.joinToString("\n") { u ->
                    DeviceExplain.uuidGloss(u)?.let { "$u  ·  $it" } ?: u
                },
                mono = true,
            )
        }

        facts.serviceData.forEach { svc ->
            for (field in AdvPayloadDecoder.decodeService(svc)) {
                Meta(field.label, field.value)
            }
            // An entry with empty data shows "(empty)" instead of a blank value.
            Meta(serviceDataHeading(svc), hexSpaced(svc.dataHex).ifBlank { "(empty)" }, mono = true)
        }
    }
}
