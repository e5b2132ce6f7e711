package com.selmerex.signal.pro

/**
 * Politique Radar (pure).
 * Décide si un appareil vu maintenant mérite l'alerte "radar" : croisement
 * avec ses habitudes locales. Jamais d'alerte sur un inconnu de passage —
 * l'alerte exige une signature forte (S2+) ET un lieu déjà habituel.
 */
object RadarPolicy {

    /** Visites observées minimales avant de reconnaître un "sien" sans déclaration. */
    private const val MIN_REGULAR_VISITS = 3

    /**
     * Order matters: the contact book wins even for weak identities, and weak signatures never
     * alert, even when listed as regulars elsewhere.
     */
    fun verdict(
        hash: String,
        strength: IdentityStrength,
        currentPlaceId: String,
        currentPlaceKind: PlaceKind,
        knownPeople: Map<String, String>,
        regulars: List<LocalRegular>
    ): RadarVerdict {
        // 1) Carnet nominatif — priorité absolue.
        knownPeople[hash]?.let { return RadarVerdict.Known(it) }

        // 2) Identité trop faible (S0/S1) : jamais d'alerte, point.
        if (!isStrongEnough(strength)) return RadarVerdict.Unknown

        val matches = regulars.filter { it.hash == hash }

        // 3) Habituel AU MÊME lieu → rien à signaler.
        if (matches.any { it.placeId == currentPlaceId }) return RadarVerdict.ExpectedHere

        // 4) Habituel AILLEURS → alerte.
        val elsewhere = matches
            .filter { it.placeId != currentPlaceId && isEligible(it) }
            .firstOrNull()
        if (elsewhere != null) {
            // If several other places qualify, the first one in regulars order is reported.
            return RadarVerdict.Hit(elsewhere.placeId, elsewhere.visits)
        }
        return RadarVerdict.Unknown
    }

    /** Critères pour qu'un inconnu devienne un "habituel" mémorisé. */
    fun canBecomeRegular(strength: IdentityStrength, visits: Int): Boolean =
        isStrongEnough(strength) && visits >= MIN_REGULAR_VISITS

    /**
     * Relies on enum declaration order: S2 and every later constant count as strong.
     */
    private fun isStrongEnough(s: IdentityStrength): Boolean =
        s.ordinal >= IdentityStrength.S2.ordinal

    /**
     * Declared places qualify from the first visit; observed ones need three.
     */
    private fun isEligible(r: LocalRegular): Boolean =
        r.origin == PlaceKind.DECLARED || r.visits >= MIN_REGULAR_VISITS
}
