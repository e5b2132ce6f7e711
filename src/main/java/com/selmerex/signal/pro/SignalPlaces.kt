package com.selmerex.signal.pro

/**
 * Lieux fréquents (« maison », « travail »…). Un lieu est une **ancre** : l'ensemble des
 * identités récurrentes stables aperçues lorsque l'on s'y trouve.
 *
 * La reconnaissance d'un lieu compare l'instantané courant d'identités à l'ancre stockée.
 */
object SignalPlaces {

    /** Nombre minimal d'identités stables communes pour considérer qu'on est au lieu. */
    const val MIN_SHARED = 2

    /**
     * Retourne le nom du meilleur lieu reconnu, ou null. [signatures] : nom → ancre stockée ;
     * [visible] : identités stables présentes maintenant. Compte l'intersection et exige la
     * moitié du plus petit des deux ensembles (min 2) pour éviter un faux positif sur un
     * faible recouvrement.
     */
    fun best(signatures: Map<String, Set<String>>, visible: Set<String>): String? {
        if (visible.size < MIN_SHARED) return null
        var best: String? = null
        var bestScore = 0
        for ((name, anchor) in signatures) {
            if (anchor.isEmpty()) continue
            val shared = anchor.count { it in visible }
            // Half the smaller set, rounded up: an anchor of 7 with 4 visible gives (4+1)/2 = 2,
            // and an anchor of 9 with 12 visible gives 5.
            val need = (minOf(anchor.size, visible.size) + 1) / 2 // moitié, arrondie au sup.
            val threshold = maxOf(MIN_SHARED, need)
            // The comparison is strict, so on a tie the first name in map iteration order is kept.
            if (shared >= threshold && shared > bestScore) {
                bestScore = shared
                best = name
            }
        }
        return best
    }
}
