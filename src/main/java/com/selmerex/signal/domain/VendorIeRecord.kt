package com.selmerex.signal.domain

/** One Wi-Fi vendor-specific information element: its [oui] ("AA:BB:CC"), [type] (-1 unknown) and payload. */
data class VendorIeRecord(val oui: String, val type: Int, val dataHex: String)
