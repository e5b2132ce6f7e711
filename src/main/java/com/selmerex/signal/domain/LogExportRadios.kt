package com.selmerex.signal.domain

/** Which radios an export holds: all of them, or only those a signature names. */
enum class LogExportRadios(val label: String) {
    ALL("All radios"),
    SIGNATURES("Signature matches only");

    /** True when a radio matching the signatures [fleetIds] goes into the export. */
    fun keeps(fleetIds: Collection<String>): Boolean = this == ALL || fleetIds.isNotEmpty()
}
