package com.selmerex.signal.radio

import android.content.Context
import android.net.wifi.WifiManager
import com.selmerex.signal.domain.PhoneHotspot
import com.selmerex.signal.domain.RadioDb

/**
 * The WiFi network this device is currently connected to, flagged as a
 * travel hotspot by [PhoneHotspot]. The BSSID is kept null-free for the
 * UI; an unknown SSID (the `<unknown ssid>` sentinel, or nothing
 * connected) yields null.
 */
data class ConnectedWifi(
    val ssid: String,
    val bssid: String,
    /** [ssid] is travel-hotspot shaped according to [PhoneHotspot]. */
    val isHotspot: Boolean,
    val label: String,
) {
    companion object {
        const val TRAVELLING = "Travelling"

        /**
         * Pure annotation: an unknown ssid (blank quotes, or the
         * `<unknown ssid>` sentinel) is not a network; otherwise the
         * hotspot flag comes from [PhoneHotspot] (vendor, SSID and the
         * learned [travelSsids]) and the label prefixes [TRAVELLING].
         */
        fun from(
            rawSsid: String?,
            rawBssid: String?,
            vendor: String?,
            travelSsids: Set<String>,
        ): ConnectedWifi? {
            // Trim, strip quotes, then trim again: `" Home "` becomes `Home`, and `""` or null
            // becomes empty.
            val ssid = rawSsid?.trim()?.trim('"')?.trim().orEmpty()
            // The sentinel is matched case-insensitively, so any casing of it counts as no
            // network.
            if (ssid.isEmpty() || ssid.equals("<unknown ssid>", ignoreCase = true)) return null
            val hotspot = PhoneHotspot.isHotspot(ssid, vendor, travelSsids)
            // A null BSSID becomes "", so the field is never null; uppercasing keeps hex
            // comparisons consistent.
            val bssid = rawBssid.orEmpty().uppercase()
            // A hotspot gets a label like "Travelling — MyPhone"; any other network is labelled
            // with its bare SSID.
            return ConnectedWifi(
                ssid = ssid,
                bssid = bssid,
                isHotspot = hotspot,
                label = if (hotspot) "$TRAVELLING — $ssid" else ssid,
            )
        }

        /**
         * Read the live connection via the legacy WifiManager path. Without
         * the needed permissions the SSID is redacted and the read returns
         * null.
         */
        @Suppress("DEPRECATION") // WifiManager.connectionInfo is deprecated
        fun read(context: Context, travelSsids: Set<String>): ConnectedWifi? {
            val wm = context.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as? WifiManager
                ?: return null
            // A failing connection read yields null instead of crashing.
            val info = runCatching { wm.connectionInfo }.getOrNull() ?: return null
            // take(8) of "aa:bb:cc:dd:ee:ff" gives "AA:BB:CC", the first three octets. A shorter
            // BSSID or a failed lookup leaves the vendor null.
            val vendor = info.bssid.orEmpty().uppercase().take(8)
                .let { oui -> if (oui.length == 8) runCatching { RadioDb.vendorForOui24(oui) }.getOrNull() else null }
            return from(info.ssid, info.bssid, vendor, travelSsids)
        }
    }
}
