package com.selmerex.signal.pro

import com.selmerex.signal.domain.SignatureClass

/**
 * Une présence unique vue par le radar.
 * Regroupe tout ce que le radar sait d'un identifiant : nom (carnet), classe
 * (badge), et son statut face aux habitudes (ailleurs / ici).
 */
data class RadarPresence(
    val hash: String,
    val label: String,          // libellé humain (nom du carnet, ou type d'appareil)
    val person: String?,        // identité nominative si connue
    val rssi: Int,
    val verdict: RadarVerdict,  // Hit / Known / ExpectedHere / Unknown
    /** Métadonnées de confiance (badges + scoring) ; null si inconnues. */
    val strength: IdentityStrength? = null,
    val deviceClass: SignatureClass? = null,
    /** Identifiant de la personne associée, si connu. */
    val personId: String? = null,
    /** Constructeur probable de l'appareil, si connu. */
    val vendor: String? = null
)
