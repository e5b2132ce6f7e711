package com.selmerex.signal.radio

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.net.wifi.WifiManager
import org.robolectric.Shadows.shadowOf
import android.net.wifi.ScanResult as WifiResult

/** Feeds Robolectric's Bluetooth and Wi-Fi shadows with radios, for the tests and the start command. */
object RadioFeed {
    /** Every runtime permission the scanner asks for, and Bluetooth switched on. */
    fun grantAndEnable(app: Application) {
        shadowOf(app).grantPermissions(*RadioPermissions.required(), Manifest.permission.ACCESS_WIFI_STATE)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
    }

    /** An advertisement [adv] (raw AD structures) from [mac] at [rssi]. */
    fun ble(app: Context, mac: String, rssi: Int, adv: ByteArray): ScanResult {
        val device = app.getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice(mac)
        return ScanResult(device, ScanRecord.parseFromBytes(adv), rssi, 0L)
    }

    /** Hands [results] to the scanner: delivered when a scan starts, and at once to running scans. */
    fun feedBle(app: Context, vararg results: ScanResult) {
        val scanner = shadowOf(app.getSystemService(BluetoothManager::class.java).adapter.bluetoothLeScanner)
        results.forEach { r -> scanner.addScanResult(r); scanner.scanCallbacks.forEach { it.onScanResult(1, r) } }
    }

    fun wifi(bssid: String, ssid: String, level: Int, mhz: Int) = WifiResult().apply {
        BSSID = bssid; SSID = ssid; this.level = level; frequency = mhz
    }

    fun feedWifi(app: Context, vararg results: WifiResult) =
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(results.toList())

    /** AD structures: flags, complete name, manufacturer data (company id little-endian) and 16-bit UUIDs. */
    fun adv(name: String, companyId: Int? = null, payload: ByteArray = ByteArray(0), uuid16: Int? = null): ByteArray {
        val out = mutableListOf<Byte>(2, 0x01, 0x06)
        val n = name.toByteArray()
        out += (n.size + 1).toByte(); out += 0x09; out += n.toList()
        if (companyId != null) {
            out += (payload.size + 3).toByte(); out += 0xFF.toByte()
            out += (companyId and 0xFF).toByte(); out += (companyId shr 8).toByte(); out += payload.toList()
        }
        if (uuid16 != null) { out += 3; out += 0x03; out += (uuid16 and 0xFF).toByte(); out += (uuid16 shr 8).toByte() }
        return out.toByteArray()
    }
}
