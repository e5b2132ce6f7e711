package com.selmerex.signal.data.apex

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Owns the ONS Apex activation lifecycle:
 *  - Tracks whether credentials exist.
 *  - Exchanges an activation code for a token, persists it to the
 *    [ApexTokenStore], and hands the server [ApexConfig] to [onConfig].
 *  - Clears credentials.
 */
class ApexActivationController(
    private val client: ApexClient,
    private val tokenStore: ApexTokenStore,
    private val baseUrl: String,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val onConfig: (ApexConfig) -> Unit = {},
) {

    fun hasCredentials(): Boolean = tokenStore.load() != null

    fun credentialState(): ApexTokenState = tokenStore.state()

    /** Stored credentials, or null when not activated. */
    fun credentials(): ApexCredentials? = tokenStore.load()

    /**
     * Redeems [code] for an ingest token and persists it. Failures are
     * returned as a failed [Result]; cancellation is rethrown.
     */
    suspend fun activate(code: String, device: ApexDevice): Result<ApexCredentials> = try {
        val activation = client.activate(code, device)
        // baseUrl comes from this controller's constructor, not from the activation response.
        val creds = ApexCredentials(
            token = activation.token,
            clientId = activation.clientId,
            baseUrl = baseUrl,
        )
        // The token is saved before onConfig runs, so a failed save skips the config handoff and
        // returns a failure.
        withContext(ioDispatcher) { tokenStore.save(creds) }
        onConfig(activation.config)
        Result.success(creds)
    } catch (e: ApexError) {
        Result.failure(e)
    } catch (c: CancellationException) {
        // This must stay above the generic Exception catch, which would otherwise turn coroutine
        // cancellation into a failed Result.
        throw c
    } catch (e: Exception) {
        Result.failure(e)
    }

    /** Forgets credentials. */
    suspend fun clear() {
        withContext(ioDispatcher) { tokenStore.clear() }
    }
}
