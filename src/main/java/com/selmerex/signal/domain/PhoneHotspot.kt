package com.selmerex.signal.domain

/**
 * Flags SSIDs that look like a phone's Wi‑Fi tethering hotspot: the SSID is a
 * known travel SSID, contains a phone-like name hint, or the vendor name
 * matches a known phone maker.
 */
object PhoneHotspot {
    private val NAME_HINTS = listOf(
        "androidap", "galaxy", "pixel", "iphone", "ipad",
        "redmi", "poco", "oneplus", "oppo", "vivo",
        "huawei", "honor", "realme", "tecno", "infinix",
        "motorola", "moto", "xiaomi", "samsung",
        "nokia", "sony",
    )

    // Vendor names of phone makers.
    private val PHONE_VENDORS = listOf(
        "apple", "samsung", "xiaomi", "huawei", "honor", "oppo", "vivo",
        "oneplus", "google", "motorola", "realme", "tecno", "infinix",
        "sony", "nokia", "lg electronics", "htc", "meizu", "nothing",
    )

    fun isHotspot(ssid: String, vendor: String?, travelSsids: Set<String>): Boolean {
        // Travel SSIDs match exactly and case-sensitively, unlike the lowercased substring checks
        // below.
        if (ssid in travelSsids) return true
        val n = ssid.lowercase()
        // Substring match anywhere in the SSID, so "moto" alone already covers "motorola".
        if (NAME_HINTS.any { n.contains(it) }) return true
        val v = vendor?.lowercase()
        // A null vendor skips this check.
        if (v != null && PHONE_VENDORS.any { v.contains(it) }) return true
        return false
    }
}
