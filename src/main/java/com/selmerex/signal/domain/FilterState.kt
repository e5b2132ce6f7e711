package com.selmerex.signal.domain

import kotlinx.serialization.Serializable

/** What the Live tab shows. Every field has a default. */
@Serializable
data class FilterState(
    /** Only radios at or above this RSSI. */
    val rssiMin: Int = -100,
    val useClassFilter: Boolean = false,
    /** With [useClassFilter]: true hides [classes], false shows only them. */
    val excludeClasses: Boolean = false,
    val classes: Set<SignatureClass> = emptySet(),
    /** Show only radios of the signatures in [includeFleetIds]. */
    val includeSignatures: Boolean = false,
    val includeFleetIds: Set<String> = emptySet(),
    /** Hide radios of the signatures in [fleetIds]. */
    val excludeSignatures: Boolean = false,
    val fleetIds: Set<String> = emptySet(),
    /** How the class and signature conditions combine. */
    val logic: FilterLogic = FilterLogic.AND,
)

/** Ids of the presets the app ships; they can be hidden but not deleted. */
val BuiltInPresetIds: Set<String> = setOf("builtin-all", "builtin-signatures", "builtin-near")
