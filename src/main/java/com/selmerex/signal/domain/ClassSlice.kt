package com.selmerex.signal.domain

/**
 * One class of the Live tab's outline: the radios whose signatures name [kind] (null: radios no
 * signature matches), split by signature. [id] is stable for the class.
 */
data class ClassSlice(
    val id: String,
    val kind: SignatureClass?,
    val radios: List<Sighting>,
    val signatures: List<SignatureSlice>,
) {
    fun label(): String = kind?.label() ?: "Unmatched"

    companion object {
        const val UNMATCHED_ID = "class:none"

        /**
         * Every visible class in order, then the unmatched radios. A radio whose signatures name
         * two classes appears in both; the order of [devices] is kept inside each slice.
         */
        fun of(devices: List<Sighting>, fleets: List<Fleet>): List<ClassSlice> {
            val byId = fleets.associateBy { it.id }
            val classes = SignatureClass.visible.map { kind ->
                val sigs = fleets.filter { it.kind == kind }.map { f ->
                    SignatureSlice(f.id, devices.filter { f.id in it.fleetIds })
                }.filter { it.radios.isNotEmpty() }
                val radios = devices.filter { s -> s.fleetIds.any { byId[it]?.kind == kind } }
                ClassSlice("class:${kind.name}", kind, radios, sigs)
            }
            val unmatched = devices.filter { s -> s.fleetIds.none { it in byId } }
            return classes + ClassSlice(UNMATCHED_ID, null, unmatched, emptyList())
        }
    }
}

/** The radios of one signature inside a [ClassSlice]. */
data class SignatureSlice(val fleetId: String, val radios: List<Sighting>)
