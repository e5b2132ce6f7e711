package com.selmerex.signal.domain

/**
 * Finds families of radios that no signature names yet: radios that share a trait (a fixed
 * maker prefix of the MAC, a company id, a service UUID, or a name without its serial number).
 * Each trait becomes the [MatchRule] of a [SignatureCandidate].
 */
object SignatureCandidates {
    /** Fewest radios that make a family. */
    private const val MIN_FAMILY = 2

    /** Radios kept on a candidate as examples. */
    private const val SAMPLES = 3

    /**
     * Candidates among the log's [radios] that none of [fleets] matches, largest family first; a
     * rule found for the same radios twice (e.g. name and OUI) is listed once per trait.
     */
    fun analyze(radios: List<LogRadio>, fleets: List<Fleet>): List<SignatureCandidate> =
        candidates(radios.map { it.sighting() }, fleets)

    internal fun candidates(radios: List<Sighting>, fleets: List<Fleet>): List<SignatureCandidate> {
        val unnamed = radios.filter { r -> fleets.none { it.matches(r) } }.distinctBy { it.mac.uppercase() }
        return unnamed.flatMap { r -> traits(r).map { it to r } }
            .groupBy({ it.first }, { it.second })
            .filter { it.value.size >= MIN_FAMILY }
            .map { (rule, family) -> candidate(rule, family) }
            .sortedWith(compareByDescending<SignatureCandidate> { it.count }.thenBy { it.label.lowercase() })
    }

    /**
     * The family of [sighting]: KNOWN when a signature matches it; FAMILY when another radio among
     * [devices] and the log's [radios] shares a trait; SINGLE otherwise.
     */
    fun assessFamily(
        sighting: Sighting,
        devices: List<Sighting>,
        radios: List<LogRadio>,
        fleets: List<Fleet>,
    ): SignatureFamilyHint {
        if (fleets.any { it.matches(sighting) }) return SignatureFamilyHint(FamilyVerdict.KNOWN)
        val others = (devices + radios.map { it.sighting() })
            .filter { !it.mac.equals(sighting.mac, ignoreCase = true) }
            .distinctBy { it.mac.uppercase() }
        for (rule in traits(sighting)) {
            val family = others.filter { rule.matches(it) }
            if (family.isNotEmpty()) {
                return SignatureFamilyHint(FamilyVerdict.FAMILY, candidate(rule, listOf(sighting) + family))
            }
        }
        return SignatureFamilyHint(FamilyVerdict.SINGLE)
    }

    /** The rules a radio offers, strongest first. A random MAC has no maker prefix. */
    private fun traits(r: Sighting): List<MatchRule> = buildList {
        r.manufacturerId?.let { add(MatchRule(RuleKind.MANUFACTURER, "0x%04X".format(it))) }
        r.serviceUuids.forEach { add(MatchRule(RuleKind.SERVICE_UUID, it.uppercase())) }
        nameStem(r.name)?.let { add(MatchRule(RuleKind.NAME, it)) }
        if (!r.randomized && r.mac.length >= 8) add(MatchRule(RuleKind.OUI, r.mac.take(8).uppercase()))
    }

    /** "Tile_1234" and "Tile 88" give "Tile"; a name of fewer than three letters gives null. */
    private fun nameStem(name: String): String? =
        name.trim().replace(Regex("[\\s_#:-]*[0-9]+$"), "").trim().takeIf { it.count(Char::isLetter) >= 3 }

    private fun candidate(rule: MatchRule, family: List<Sighting>): SignatureCandidate {
        val named = family.map { it.name }.filter { it.isNotBlank() }.distinct()
        val label = when (rule.kind) {
            RuleKind.NAME -> rule.value
            else -> nameStem(named.firstOrNull().orEmpty()) ?: family.firstNotNullOfOrNull { it.vendor } ?: rule.value
        }
        return SignatureCandidate(rule, label, family.size, named.take(SAMPLES), family.take(SAMPLES).map { it.mac })
    }

    /**
     * A log radio as a sighting, for the rules; its MAC stands for its key. A MAC with the locally
     * administered bit (0x02 of the first byte) set is taken as random.
     */
    private fun LogRadio.sighting(): Sighting = Sighting(
        key = mac,
        mac = mac,
        kind = kind,
        name = name,
        rssi = bestRssi,
        firstSeen = firstSeen,
        lastSeen = lastSeen,
        vendor = vendor,
        manufacturerId = manufacturerId,
        serviceUuids = serviceUuids,
        oui = mac.take(8).uppercase(),
        randomized = ((mac.take(2).toIntOrNull(16) ?: 0) and 0x02) != 0,
    )
}
