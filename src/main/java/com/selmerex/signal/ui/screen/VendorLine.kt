package com.selmerex.signal.ui.screen

import com.selmerex.signal.domain.Sighting

/** "Vendor  ·  OUI AA:BB:CC" for the Identity section; null when the vendor is not known. */
fun vendorLine(device: Sighting): String? =
    device.vendor?.takeIf { it.isNotBlank() }?.let { v ->
        if (device.oui.isBlank()) v else "$v  ·  OUI ${device.oui}"
    }
