package com.selmerex.signal.radio

/**
 * Politique de démarrage au boot — pure, sans Android.
 *
 * Le démarrage n'a lieu que si la collecte est activée, l'activation valide, le consentement
 * accepté et les permissions accordées ; sinon la raison du blocage est exposée.
 */
sealed interface BootDecision {
    /** Tous les verrous sont levés : démarrer. */
    data object Start : BootDecision
    /** La collecte était arrêtée par l'utilisateur : ne rien démarrer. */
    data object Silent : BootDecision
    /** La collecte était ON mais un verrou retient le démarrage. */
    data class Blocked(val reason: Reason) : BootDecision

    enum class Reason { ACTIVATION, CONSENT, PERMISSIONS }

    companion object {
        fun decide(
            collectionEnabled: Boolean,
            consentAccepted: Boolean,
            activationOk: Boolean,
            permissionsOk: Boolean,
        ): BootDecision = when {
            // The order decides the outcome. Disabled collection yields Silent even if every other
            // lock fails, and only the first failing lock is reported: activation, then consent,
            // then permissions.
            !collectionEnabled -> Silent
            !activationOk -> Blocked(Reason.ACTIVATION)
            !consentAccepted -> Blocked(Reason.CONSENT)
            // Permissions are checked last, so Blocked(PERMISSIONS) means activation and consent
            // are both satisfied.
            !permissionsOk -> Blocked(Reason.PERMISSIONS)
            else -> Start
        }

        /** Raccourci booléen de [decide] : préserve l'ordre des verrous. */
        fun shouldStart(
            collectionEnabled: Boolean,
            consentAccepted: Boolean,
            activationOk: Boolean,
            permissionsOk: Boolean,
        ): Boolean = decide(collectionEnabled, consentAccepted, activationOk, permissionsOk) is Start

        /** Le maintien du service ne dépend que de l'activation de la collecte, d'aucun verrou. */
        fun shouldKeepService(collectionEnabled: Boolean): Boolean = collectionEnabled
    }
}
