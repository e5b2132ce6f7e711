package com.selmerex.signal.data.apex

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The activation handshake glued together: validate the code → exchange it for a credential →
 * flip the local-Pro flag.
 *
 * The local-Pro flag is only ever set true here, on a successful activation, never for garbage input.
 *
 * Activation failures are surfaced as [ApexActivationState.Error] with a human message.
 */
class ApexActivationFlow(
    private val controller: ApexActivationController,
    /** Runs the credential-state lookup off the caller's dispatcher. */
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    /** Sets the "local Pro protections enabled" flag. */
    private val enableLocalPro: (Boolean) -> Unit,
) {

    /** The currently derivable state, without touching the network. */
    fun state(): ApexActivationState =
        controller.credentials()?.let { ApexActivationState.Active(it.clientId) }
            ?: ApexActivationState.NotActivated

    /** The active client id, if activated. */
    fun activeClientId(): String? = controller.credentials()?.clientId

    /**
     * Activate with the code the operator enters. On success local Pro is enabled; on failure a specific
     * [ApexActivationState.Error] is returned.
     */
    suspend fun activate(code: String, device: ApexDevice): ApexActivationState {
        // Surrounding whitespace is dropped, so a blank or whitespace-only entry fails here
        // without calling the controller.
        val trimmed = code.trim()
        if (trimmed.isEmpty()) return ApexActivationState.Error("Enter the activation code from SELMEREX.")

        // Local Pro is set true only on this success path.
        return controller.activate(trimmed, device).fold(
            onSuccess = { credentials ->
                enableLocalPro(true)
                ApexActivationState.Active(credentials.clientId)
            },
            onFailure = { cause ->
                // Local Pro is only switched off when no credential is stored; an existing activation is kept.
                val leftCredential = withContext(ioDispatcher) {
                    // Any stored state other than Absent counts as a kept credential, so a failed
                    // re-activation leaves the existing activation's local Pro on.
                    controller.credentialState() !is ApexTokenState.Absent
                }
                if (!leftCredential) enableLocalPro(false)
                ApexActivationState.Error(cause.messageFor())
            },
        )
    }

    /** Deactivate this device: local Pro is turned off and the stored credential is cleared. */
    suspend fun deactivate(): ApexActivationState {
        // The flag is cleared before the credential, so protection is already off even if clear()
        // throws; the error message relies on that.
        enableLocalPro(false)
        return try {
            controller.clear()
            ApexActivationState.NotActivated
        } catch (e: Exception) {
            ApexActivationState.Error("The activation could not be removed from this phone. Protection stays off.")
        }
    }

    /** Mark this device revoked: local Pro is turned off and the stored credential is cleared. */
    suspend fun revoked(): ApexActivationState {
        // Turned off first for the same reason as in deactivate(): a failed clear must not leave
        // Pro enabled.
        enableLocalPro(false)
        return try {
            controller.clear()
            ApexActivationState.Revoked
        } catch (e: Exception) {
            ApexActivationState.Error("This device was revoked but the stored credential could not be removed.")
        }
    }

    /**
     * Object errors match by equality and the rest by type; any other Throwable gets the generic
     * message.
     */
    private fun Throwable.messageFor(): String = when (this) {
        ApexError.InvalidCode -> "That activation code is invalid, has expired, or was already used."
        ApexError.BadRequest -> "The activation request was rejected. Check the code and try again."
        ApexError.Unauthorized -> "This device is not authorized. Enter a new activation code."
        ApexError.Forbidden -> "SELMEREX Apex refused this request. The activation is unchanged; try again later."
        ApexError.RateLimited -> "Too many attempts. Wait a moment and try again."
        ApexError.Malformed -> "SELMEREX Apex returned an unexpected response. Try again later."
        is ApexError.Redirect -> "SELMEREX Apex is misconfigured. Try again later."
        is ApexError.Network -> "Could not reach SELMEREX Apex. Check the connection and try again."
        is ApexError.Server -> "SELMEREX Apex is unavailable right now. Try again later."
        else -> "Activation failed. Check the code and try again."
    }
}
