package com.selmerex.signal.pro

import com.selmerex.signal.domain.SignatureClass

// Entrée du moteur de score.

data class ScoreInput(
    val strength: IdentityStrength,
    val mode: DetectionMode,
    val places: Int = 0,                    // lieux distincts
    val trips: Int = 0,                     // nombre d'apparitions
    val arrivalWithinMinutes: Int? = null,  // délai d'arrivée, en minutes
    val seenAtPreviousPlace: Boolean = false,
    val peakRssi: Int = -100,               // signal le plus fort observé
    val deviceClass: SignatureClass? = null,
    val placeContext: Int = 0
)
