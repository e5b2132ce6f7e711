/*
 * Holds one immutable snapshot of everything the Pro screens display. ProViewModel builds it by
 * combining several flows. Every field has a default, so a snapshot can exist before startup data
 * loads, with activation shown as NotActivated and nothing loaded.
 */
package com.selmerex.signal.ui

import com.selmerex.signal.data.apex.ApexActivationState
import com.selmerex.signal.data.pro.ProConsent
import com.selmerex.signal.data.pro.ProFingerprint
import com.selmerex.signal.data.pro.ProStatus
import com.selmerex.signal.pro.ProIncident

data class ProUi(
    val available: Boolean = true,
    val enabled: Boolean = false,
    val status: ProStatus = ProStatus(false, null, null, false, 0L, 0, 0),
    val incidents: List<ProIncident> = emptyList(),
    val consent: ProConsent? = null,
    val fingerprints: List<ProFingerprint> = emptyList(),
    val activation: ApexActivationState = ApexActivationState.NotActivated,
    val activatedClientId: String? = null,
    val activationLoaded: Boolean = false,
    val startupRetrying: Boolean = false,
    val startupFailed: Boolean = false,
)
