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
) {
    /**
     * The [devices] this filter lets onto Live, in their order. A radio's classes are the kinds
     * of its signatures ([Sighting.fleetIds] looked up in [fleets]). Measured below [rssiMin] a radio is out;
     * "Ignore only" classes and hidden signatures always keep it out; the "Show only" conditions
     * that are on (with at least one pick) combine by [logic]. With none on, the rest pass.
     */
    fun apply(devices: List<Sighting>, fleets: List<Fleet>): List<Sighting> {
        val kinds = fleets.associate { it.id to it.kind }
        val classOn = useClassFilter && classes.isNotEmpty()
        val includeOn = includeSignatures && includeFleetIds.isNotEmpty()
        val hideOn = excludeSignatures && fleetIds.isNotEmpty()
        return devices.filter { s ->
            if (Rssi.measured(s.rssi) && s.rssi < rssiMin) return@filter false
            val inClass = s.fleetIds.any { kinds[it] in classes }
            if (classOn && excludeClasses && inClass) return@filter false
            if (hideOn && s.fleetIds.any { it in fleetIds }) return@filter false
            val shows = buildList {
                if (classOn && !excludeClasses) add(inClass)
                if (includeOn) add(s.fleetIds.any { it in includeFleetIds })
            }
            when {
                shows.isEmpty() -> true
                logic == FilterLogic.AND -> shows.all { it }
                else -> shows.any { it }
            }
        }
    }
}

/** Ids of the presets the app ships; they can be hidden but not deleted. */
val BuiltInPresetIds: Set<String> = setOf("builtin-all", "builtin-signatures", "builtin-near")
