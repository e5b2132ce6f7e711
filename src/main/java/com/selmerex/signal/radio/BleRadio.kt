/*
 * Turns Bluetooth LE advertisements into Sighting records passed to the caller's onSighting
 * function. start gets the system LE scanner and begins an unfiltered low-latency scan. It keeps
 * the scanner only once startScan has returned without error. stop halts that scan and clears the
 * reference. Every result, whether single or batched, goes through sightingOf, which parses the
 * raw advertising bytes with BleAdParser and merges them with fields derived from the MAC address
 * and with scan-result metadata.
 */
package com.selmerex.signal.radio

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import com.selmerex.signal.domain.MacUtil
import com.selmerex.signal.domain.RadioDb
import com.selmerex.signal.domain.RadioFacts
import com.selmerex.signal.domain.RadioKind
import com.selmerex.signal.domain.ServiceDataRecord
import com.selmerex.signal.domain.Sighting

/**
 * Écoute BLE : chaque annonce reçue devient une [Sighting] remise à [onSighting]
 * (sur le thread du rappel du scanner).
 */
class BleRadio(private val context: Context, private val onSighting: (Sighting) -> Unit) {

    /**
     * Non-null only after a successful start; it serves as the already-started flag and is reset
     * by stop.
     */
    private var scanner: BluetoothLeScanner? = null

    /**
     * stopScan needs this same callback instance, which is why it is held in a field.
     */
    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) = onSighting(sightingOf(result))
        // Batched results are handed over one at a time, in list order, exactly like single
        // results.
        override fun onBatchScanResults(results: MutableList<ScanResult>) = results.forEach { onSighting(sightingOf(it)) }
    }

    /** Lance le scan ; faux si le Bluetooth est absent, éteint ou refusé. */
    @SuppressLint("MissingPermission")
    fun start(): Boolean {
        // A repeated call leaves the running scan untouched and still reports success.
        if (scanner != null) return true
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter ?: return false
        // Any exception from reading the scanner becomes a false return instead of propagating.
        val s = runCatching { adapter.bluetoothLeScanner }.getOrNull() ?: return false
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        // A null filter list reports every advertisement; the scanner is stored only if this call
        // did not throw.
        if (runCatching { s.startScan(null, settings, callback) }.isFailure) return false
        scanner = s
        return true
    }

    @SuppressLint("MissingPermission")
    fun stop() {
        // Errors from stopScan are swallowed, so the reference below is cleared in every case.
        runCatching { scanner?.stopScan(callback) }
        scanner = null
    }

    companion object {
        /** L'annonce [result] en [Sighting] : adresse, nom, fabricant et services annoncés. */
        fun sightingOf(result: ScanResult): Sighting {
            // Uppercasing keeps one key per address regardless of how the platform cases it.
            val mac = result.device.address.uppercase()
            // A missing scan record is parsed as an empty byte array rather than null.
            val adv = BleAdParser.parse(result.scanRecord?.bytes ?: ByteArray(0))
            // From "AA:BB:CC:DD:EE:FF" this keeps "AA:BB:CC", the first three octets with their
            // separators.
            val oui = mac.take(8)
            val randomized = MacUtil.isRandomized(mac)
            return Sighting(
                key = mac,
                mac = mac,
                kind = RadioKind.BLE,
                name = adv.name.orEmpty(),
                rssi = result.rssi,
                // Une adresse aléatoire n'a pas de fabricant.
                vendor = if (randomized) null else RadioDb.vendorForOui24(oui),
                oui = oui,
                randomized = randomized,
                manufacturerId = adv.manufacturerId,
                manufacturerDataHex = adv.manufacturerData.toHex(),
                serviceUuids = adv.serviceUuids,
                uasId = adv.uasId,
                uasLatLon = adv.uasLatLon,
                pilotLatLon = adv.pilotLatLon,
                // Device detail: what the scan result says beyond the row.
                facts = RadioFacts(
                    primaryPhy = result.primaryPhy,
                    secondaryPhy = result.secondaryPhy.takeIf { it != ScanResult.PHY_UNUSED },
                    connectable = result.isConnectable,
                    // Periodic interval in units of 1.25 ms.
                    periodicIntervalMs = result.periodicAdvertisingInterval
                        .takeIf { it != ScanResult.PERIODIC_INTERVAL_NOT_PRESENT }?.times(1.25),
                    txPowerDbm = adv.txPower,
                    advFlags = adv.flags,
                    appearance = adv.appearance,
                    deviceClass = runCatching { result.device.bluetoothClass?.hashCode() }.getOrNull(),
                    serviceData = result.scanRecord?.serviceData.orEmpty().map { (uuid, data) ->
                        ServiceDataRecord(uuid.toString().uppercase(), data.toHex())
                    },
                ),
            )
        }
    }
}

/** Octets en hexadécimal majuscule, sans séparateur. */
private fun ByteArray.toHex(): String =
    joinToString("") { "%02X".format(it) }
