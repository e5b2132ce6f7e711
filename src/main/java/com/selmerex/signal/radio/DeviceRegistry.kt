package com.selmerex.signal.radio

import com.selmerex.signal.domain.ScanStats
import com.selmerex.signal.domain.Sighting
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** The radios heard so far, as the scan service feeds them; newest state per radio key. */
class DeviceRegistry {

    private val _devices = MutableStateFlow<List<Sighting>>(emptyList())
    val devices: StateFlow<List<Sighting>> = _devices.asStateFlow()

    private val _stats = MutableStateFlow(ScanStats())
    val stats: StateFlow<ScanStats> = _stats.asStateFlow()

    /** Publishes the radios and counts of the latest scan. */
    internal fun publish(devices: List<Sighting>, stats: ScanStats) {
        _devices.value = devices
        _stats.value = stats
    }
}
