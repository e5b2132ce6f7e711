package com.selmerex.signal.domain

/** One manufacturer-specific data element: the Bluetooth SIG [companyId] and the bytes after it. */
data class MfgRecord(val companyId: Int, val dataHex: String)
