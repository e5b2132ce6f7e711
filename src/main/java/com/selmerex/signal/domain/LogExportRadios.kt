package com.selmerex.signal.domain

/** Which radios a log export holds. */
enum class LogExportRadios {
    ALL, WIFI, BLE;

    /** True when a row of [kind] goes into the export. */
    fun includes(kind: RadioKind): Boolean = when (this) {
        ALL -> true
        WIFI -> kind == RadioKind.WIFI
        BLE -> kind == RadioKind.BLE
    }
}
