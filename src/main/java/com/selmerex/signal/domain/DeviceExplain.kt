package com.selmerex.signal.domain

/** Plain-language explanations of radio values for the detail screen. */
object DeviceExplain {

    /** Names of common 16-bit GATT services and member UUIDs. */
    private val UUID_NAMES = mapOf(
        "1800" to "Generic Access", "1801" to "Generic Attribute", "180A" to "Device Information",
        "180D" to "Heart Rate", "180F" to "Battery", "1810" to "Blood Pressure", "1812" to "Human Interface Device",
        "1816" to "Cycling Speed and Cadence", "1818" to "Cycling Power", "181A" to "Environmental Sensing",
        "181C" to "User Data", "1826" to "Fitness Machine", "184E" to "Audio Stream Control",
        "FD44" to "Apple Find My network", "FD5A" to "Samsung SmartTag", "FD6F" to "Exposure Notification",
        "FE2C" to "Google Fast Pair", "FE9F" to "Google", "FEAA" to "Eddystone beacon",
        "FEED" to "Tile tracker", "FEEC" to "Tile tracker", "FE07" to "Sonos", "FE03" to "Amazon",
    )

    /** "-55 dBm — strong …": how loud the reading is here. */
    fun rssiExplain(rssi: Int): String {
        if (!Rssi.measured(rssi)) return "Not measured"
        val band = when {
            rssi >= -50 -> "very strong — likely within a few metres"
            rssi >= -65 -> "strong — likely in the same room or close by"
            rssi >= -80 -> "moderate — nearby, maybe through a wall"
            else -> "weak — far away or heavily blocked"
        }
        return "$rssi dBm — $band"
    }

    /** What the address says about the radio; the MAC itself is not repeated. */
    fun addressExplain(device: Sighting): String = when {
        device.kind == RadioKind.WIFI ->
            "BSSID of the access point; routers keep it fixed, so it identifies this network box"
        device.randomized ->
            "Random (private) address — the device changes it every few minutes so it can’t be followed by address"
        else ->
            "Public or static address — it stays the same, so the same device is recognised again"
    }

    /** Bluetooth PHY code (1, 2, 3) in words. */
    fun phyExplain(phy: Int): String = when (phy) {
        1 -> "LE 1M (standard range)"
        2 -> "LE 2M (faster, shorter range)"
        3 -> "LE Coded (long range)"
        else -> "PHY $phy"
    }

    /** The AD flags byte in words: discoverable mode and classic support. */
    fun flagsExplain(flags: Int): String {
        val parts = buildList {
            when {
                flags and 0x01 != 0 -> add("Limited discoverable (pairing for a short time)")
                flags and 0x02 != 0 -> add("General discoverable")
                else -> add("Not discoverable")
            }
            if (flags and 0x04 != 0) add("BLE only") else add("also classic Bluetooth")
        }
        return parts.joinToString(" · ")
    }

    /** The security string in words: who can join and how well the traffic is protected. */
    fun wifiSecurityExplain(security: String): String {
        val s = security.uppercase()
        return when {
            s.isBlank() || s == "OPEN" || s == "[ESS]" -> "Open — anyone can join; traffic is not encrypted"
            "OWE" in s -> "Enhanced Open — anyone can join, but traffic is encrypted"
            "EAP" in s || "802.1X" in s -> "Enterprise login — each user signs in with an account"
            "SAE" in s || "WPA3" in s -> "WPA3 password — current, strong protection"
            "WPA2" in s || "RSN" in s -> "WPA2 password — common and sound with a good password"
            "WPA" in s -> "WPA password — old and weak"
            "WEP" in s -> "WEP — obsolete, easily broken"
            else -> "Unrecognised security: $security"
        }
    }

    /** The service's name when [uuid] is a known 16-bit or base-UUID service; null otherwise. */
    fun uuidGloss(uuid: String): String? {
        val u = uuid.uppercase()
        val short = if (u.length == 36 && u.endsWith("-0000-1000-8000-00805F9B34FB")) u.substring(4, 8) else u
        return UUID_NAMES[short]
    }
}
