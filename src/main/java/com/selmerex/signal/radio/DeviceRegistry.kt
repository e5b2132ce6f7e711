package com.selmerex.signal.radio

import com.selmerex.signal.domain.Fleet
import com.selmerex.signal.domain.GpsSample
import com.selmerex.signal.domain.RadioKind
import com.selmerex.signal.domain.Rssi
import com.selmerex.signal.domain.RssiSample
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

    /** Radios by [Sighting.key], in first-heard order. */
    private val byKey = LinkedHashMap<String, Sighting>()

    /**
     * Merges one scan batch heard at [at] (epoch ms) and publishes [devices] and [stats].
     *
     * A radio in [heard] keeps its first-seen time, gains an RSSI sample (the newest
     * [HISTORY_MAX] are kept), widens its min/max, gets [fix] (at [at]) on its trail and is matched
     * against [fleets]. A radio not heard for [decaySec] seconds is flagged gone (it stays, so
     * its history can still be shown) until it is heard again.
     *
     * @return the radios of [heard] as registered now.
     */
    @Synchronized
    fun onBatch(
        heard: List<Sighting>,
        at: Long,
        fleets: List<Fleet>,
        decaySec: Int,
        fix: GpsSample? = null,
        wifiThrottled: Boolean = false,
    ): List<Sighting> {
        val merged = heard.map { s ->
            val old = byKey[s.key]
            val sample = RssiSample(at, s.rssi)
            val history = ((old?.rssiHistory ?: emptyList()) + sample).takeLast(HISTORY_MAX)
            val measured = history.map { it.rssi }.filter(Rssi::measured)
            val matched = fleets.filter { it.matches(s) }
            val trail = (old?.gpsTrail ?: emptyList()).let { if (fix == null) it else (it + fix.copy(at = at, rssi = s.rssi)).takeLast(TRAIL_MAX) }
            s.keepRemoteId(old).copy(
                firstSeen = old?.firstSeen ?: at,
                lastSeen = at,
                gone = false,
                rssiHistory = history,
                gpsTrail = trail,
                rssiMin = measured.minOrNull() ?: 0,
                rssiMax = measured.maxOrNull() ?: 0,
                fleetIds = matched.map { it.id },
                liveDecode = matched.mapNotNull { it.decode?.read(s) }.fold(emptyMap()) { a, b -> a + b },
            ).also { byKey[s.key] = it }
        }
        val decayMs = decaySec * 1000L
        for ((key, s) in byKey) {
            if (!s.gone && at - s.lastSeen >= decayMs) byKey[key] = s.copy(gone = true)
        }
        val all = byKey.values.toList()
        val now = all.filter { !it.gone }
        _devices.value = all
        _stats.value = ScanStats(
            wifiNow = now.count { it.kind == RadioKind.WIFI },
            bleNow = now.count { it.kind == RadioKind.BLE },
            namedNow = now.count { it.fleetIds.isNotEmpty() },
            wifiThrottled = wifiThrottled,
        )
        return merged
    }

    private companion object {
        /** RSSI samples kept per radio. */
        const val HISTORY_MAX = 120
        /** GPS fixes kept per radio. */
        const val TRAIL_MAX = 200
    }

    /** Publishes the radios and counts of the latest scan. */
    internal fun publish(devices: List<Sighting>, stats: ScanStats) {
        _devices.value = devices
        _stats.value = stats
    }
}
