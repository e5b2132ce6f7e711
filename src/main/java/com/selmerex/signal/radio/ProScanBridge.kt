package com.selmerex.signal.radio

import com.selmerex.signal.SignalApp
import com.selmerex.signal.domain.Fleet
import com.selmerex.signal.domain.Sighting

/**
 * Forwards live passive-radio detections into the Pro engine while Pro is
 * enabled.
 */
class ProScanBridge(private val app: SignalApp) {

    fun onScanBatch(seen: List<Sighting>, fleets: List<Fleet>, at: Long) {
        // While Pro is disabled, batches and fixes are dropped, not buffered.
        if (!app.pro.enabled.value) return
        app.pro.onScanBatch(seen, fleets, at, app.devices.devices.value)
    }

    fun onFix(lat: Double, lon: Double, at: Long) {
        if (!app.pro.enabled.value) return
        app.pro.onFix(lat, lon, at)
    }

    /**
     * Unlike the other calls, this is not gated on enabled, so the stop still reaches the engine
     * after Pro is turned off.
     */
    fun onScanStopped() {
        // Let the Pro engine close out its state as soon as scanning stops.
        app.pro.onScanStopped()
    }
}
