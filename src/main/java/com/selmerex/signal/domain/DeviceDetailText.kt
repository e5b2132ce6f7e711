/*
 * Writes one radio's report line by line: fixed header facts, then lines that appear only when
 * their data is present, then the optional Attention and Notes blocks, with trailing whitespace
 * trimmed. DeviceDetailPrompt appends this text to its own instructions.
 */
package com.selmerex.signal.domain

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The plain-text device report shared from the detail screen. It holds the raw MAC and
 * coordinates; the caller masks them in privacy mode.
 */
object DeviceDetailText {

    /**
     * [names] are the names of the signatures that match [device]; [attention] and [notes] are
     * (heading, text) lines; [fleets] give each matching signature's class.
     */
    fun build(
        device: Sighting,
        names: List<String>,
        attention: List<Pair<String, String>> = emptyList(),
        notes: List<Pair<String, String>> = emptyList(),
        fleets: List<Fleet> = emptyList(),
    ): String = buildString {
        // The formatter is made per call and formats in the device's default time zone.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        appendLine("SELMEREX Signal — device report")
        appendLine("Title: ${device.listTitle(names)}")
        appendLine("Radio: ${if (device.kind == RadioKind.WIFI) "Wi-Fi access point" else "Bluetooth Low Energy"}")
        appendLine("MAC: ${device.mac}")
        appendLine("Vendor: ${device.vendor ?: "unknown (OUI ${device.oui.ifBlank { "—" }})"}")
        if (device.randomized) appendLine("Address: randomized")
        val matched = fleets.filter { it.id in device.fleetIds }
        // Signatures from fleets that list this radio win and are shown with their class; names is
        // a fallback used only when none of them match.
        if (matched.isNotEmpty()) {
            appendLine("Signatures: " + matched.joinToString(", ") { "${it.name} (${it.kind.label()})" })
        } else if (names.isNotEmpty()) {
            appendLine("Signatures: ${names.joinToString(", ")}")
        }
        // A gone radio shows "not heard now" in place of its last reading.
        appendLine("RSSI: ${if (device.gone) "not heard now" else "${device.rssi} dBm"}  ·  session ${Rssi.sessionRange(device.rssiMin, device.rssiMax, device.rssiHistory)}")
        if (device.channel != 0 || device.frequencyMhz != 0) appendLine("Channel: ${device.channel}  ·  ${device.frequencyMhz} MHz")
        // A zero timestamp is treated as unset, and its line is left out.
        if (device.firstSeen > 0) appendLine("First seen: ${fmt.format(Date(device.firstSeen))}")
        if (device.lastSeen > 0) appendLine("Last seen: ${fmt.format(Date(device.lastSeen))}")
        if (device.serviceUuids.isNotEmpty()) {
            appendLine("Services: " + device.serviceUuids.joinToString(", ") { u -> DeviceExplain.uuidGloss(u)?.let { "$u ($it)" } ?: u })
        }
        if (device.manufacturerId != null) {
            // The company id prints as four hex digits, so 76 becomes 0x004C.
            appendLine("Maker data: company 0x%04X  %s".format(device.manufacturerId, hexSpaced(device.manufacturerDataHex)))
        }
        device.facts.security?.let { appendLine("Security: $it") }
        for ((k, v) in device.liveDecode) appendLine("$k: $v")
        // Locale.US keeps a dot as the decimal separator, with five places, so coordinates read
        // the same on every device.
        device.gpsTrail.lastOrNull()?.let { appendLine("Last fix: %.5f, %.5f".format(Locale.US, it.lat, it.lon)) }
        if (attention.isNotEmpty()) {
            // A blank line separates each block from the facts above it.
            appendLine()
            appendLine("Attention")
            for ((h, t) in attention) appendLine("- $h: $t")
        }
        if (notes.isNotEmpty()) {
            appendLine()
            appendLine("Notes")
            for ((h, t) in notes) appendLine("- $h: $t")
        }
    }.trimEnd()
}
