package com.selmerex.signal.domain

/**
 * The device report as a prompt for an AI assistant: what to do, then the facts from
 * [DeviceDetailText]. Like that report it holds the raw MAC; the caller masks it in privacy mode.
 */
object DeviceDetailPrompt {

    fun build(
        device: Sighting,
        names: List<String>,
        settings: AppSettings,
        places: DebriefPlaces,
        attention: List<Pair<String, String>> = emptyList(),
        notes: List<Pair<String, String>> = emptyList(),
        fleets: List<Fleet> = emptyList(),
    ): String = buildString {
        appendLine("You are helping me understand one radio my phone heard with SELMEREX Signal.")
        appendLine("Explain in plain words what kind of device this most likely is, whether it could be following me,")
        appendLine("and what I could check next. Say what is uncertain; RSSI is loudness here, not distance.")
        if (settings.demoMode) appendLine("Addresses and coordinates are partly masked for privacy.")
        appendLine()
        append(DeviceDetailText.build(device, names, attention = attention, notes = notes, fleets = fleets))
        device.gpsTrail.lastOrNull()?.let { appendLine(); append("Last place: ${places.label(it.lat, it.lon)}") }
    }
}
