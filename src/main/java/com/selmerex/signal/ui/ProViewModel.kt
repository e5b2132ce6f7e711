/*
 * Loads Pro startup state with retries and runs activation, sign-out and revocation through an
 * activation flow. It also applies user edits to fingerprints, consent and incidents through the
 * repository. Private state flows hold consent, fingerprints, activation, client id and startup
 * progress. These are combined with the repository's enabled, incidents and status flows and with
 * the sync revoked and forbidden flags into one ProUi stream. Most edits update a local flow first
 * so the change shows at once, then write to the repository, flush it and reload from it. Startup
 * loading runs at construction and again on retryStartup, cancelling any load still running.
 */
package com.selmerex.signal.ui

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selmerex.signal.SignalApp
import com.selmerex.signal.data.apex.ApexActivationFlow
import com.selmerex.signal.data.apex.ApexActivationState
import com.selmerex.signal.data.apex.ApexDevice
import com.selmerex.signal.data.pro.ProConsent
import com.selmerex.signal.data.pro.ProFingerprint
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update

/**
 * Shown as the activation error while the sync's forbidden flag is set; it changes only the
 * emitted ProUi, not the _activation value.
 */
private const val FORBIDDEN_MESSAGE =
    "SELMEREX Apex refused sync for this device. The activation is still stored and Protection keeps running; sync resumes when the permission or configuration is corrected."

/**
 * setEnabled(true) takes effect only when the held consent carries exactly this version, and
 * acceptConsent records this version.
 */
const val PRO_CONSENT_VERSION: Int = 2

/**
 * With 3 attempts and a 1.5 s delay, a load that keeps failing waits twice, about 3 s plus load
 * time, before startupFailed is set.
 */
private const val STARTUP_ATTEMPTS = 3
private const val STARTUP_RETRY_DELAY_MS = 1_500L

/**
 * View model for the Pro screens: repository state plus the activation flow and its state.
 */
class ProViewModel(application: Application) : AndroidViewModel(application) {

    private val app = application as SignalApp
    private val repo = app.pro
    /**
     * The flow is given a callback that writes the repository's enabled flag; when it calls it is
     * decided inside the flow.
     */
    private val flow = ApexActivationFlow(app.apex, enableLocalPro = { repo.setEnabled(it) })

    private val _consent = MutableStateFlow<ProConsent?>(null)
    private val _fingerprints = MutableStateFlow<List<ProFingerprint>>(emptyList())
    private val _placeLabels = MutableStateFlow<Map<String, String>>(emptyMap())
    private val _activation = MutableStateFlow<ApexActivationState>(ApexActivationState.NotActivated)
    private val _activatedClientId = MutableStateFlow<String?>(null)
    private val _activationLoaded = MutableStateFlow(false)
    private val _startupRetrying = MutableStateFlow(false)
    private val _startupFailed = MutableStateFlow(false)
    /**
     * Kept so a new load can cancel the previous one before starting its own.
     */
    private var startupJob: Job? = null

    /** The place label shown against each saved-place id. */
    val placeLabels: StateFlow<Map<String, String>> = _placeLabels.asStateFlow()

    /** The live presence state from the repository. */
    val presence = repo.presence

    // Combines the repository state with the activation and startup state into one UI model.
    val ui: StateFlow<ProUi> = combine(
        repo.enabled, repo.incidents, repo.status, _consent, _fingerprints,
    ) { enabled, incidents, status, consent, fingerprints ->
        ProUi(
            enabled = enabled,
            incidents = incidents,
            status = status,
            consent = consent,
            fingerprints = fingerprints,
            activation = _activation.value,
            activatedClientId = _activatedClientId.value,
            activationLoaded = _activationLoaded.value,
        )
    }.combine(_activation) { core, activation -> core.copy(activation = activation) }
        .combine(_activatedClientId) { core, id -> core.copy(activatedClientId = id) }
        .combine(_activationLoaded) { core, loaded ->
            core.copy(activationLoaded = loaded)
        }
        .combine(_startupRetrying) { core, retrying ->
            core.copy(startupRetrying = retrying)
        }
        .combine(_startupFailed) { core, failed ->
            core.copy(startupFailed = failed)
        }
        // Revoked and forbidden sync states override the stored activation.
        .combine(app.apexSync.revoked) { core, revoked ->
            if (revoked) core.copy(activation = ApexActivationState.Revoked, activatedClientId = null) else core
        }
        .combine(app.apexSync.forbidden) { core, forbidden ->
            if (forbidden) {
                // Applied after the revoked step, so when both flags are set the error message
                // wins while activatedClientId stays null from the revoked step.
                core.copy(
                    activation = ApexActivationState.Error(FORBIDDEN_MESSAGE),
                )
            } else {
                core
            }
        }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000),
            ProUi(enabled = repo.enabled.value, incidents = repo.incidents.value,
                status = repo.status.value))

    init {
        // Starts at construction, so subscribers see activationLoaded false until an attempt
        // succeeds.
        loadStartup()
    }

    fun onRadarOpened() = repo.onRadarOpened()

    fun retryStartup() {
        // Cleared before reloading so the UI falls back to its loading state instead of keeping
        // the old result.
        _activationLoaded.value = false
        loadStartup()
    }

    private fun loadStartup() {
        // Cancelling first keeps two loads from writing the same flows at once.
        startupJob?.cancel()
        _startupRetrying.value = false
        _startupFailed.value = false
        startupJob = viewModelScope.launch {
            // Up to three attempts, 1.5 s apart; a null or failed load moves on to the next one.
            repeat(STARTUP_ATTEMPTS) { attempt ->
                if (attempt > 0) {
                    // Retrying is shown only from the second attempt on, covering the wait.
                    _startupRetrying.value = true
                    delay(STARTUP_RETRY_DELAY_MS)
                }
                try {
                    // A null startup state skips the rest of this attempt; return@repeat ends only
                    // this iteration, not the loop.
                    val startup = repo.startupState() ?: return@repeat
                    // Both reads happen before any field is assigned, so a failure in either
                    // leaves the earlier values untouched.
                    val loadedActivation = withContext(Dispatchers.IO) { flow.state() }
                    _consent.value = startup.consent
                    _fingerprints.value = startup.fingerprints
                    _activation.value = loadedActivation
                    _activatedClientId.value =
                        (loadedActivation as? ApexActivationState.Active)?.clientId
                    _startupRetrying.value = false
                    _activationLoaded.value = true
                    // Leaves the whole coroutine so the failure flags after the loop are not set.
                    return@launch
                } catch (ce: CancellationException) {
                    // Rethrown so a cancel from loadStartup or from clearing the view model stops
                    // the loop instead of counting as a failed attempt.
                    throw ce
                } catch (e: Throwable) {
                    // Any other failure is retried.
                }
            }
            // Reached only after every attempt returned null or threw.
            _startupRetrying.value = false
            _startupFailed.value = true
        }
    }

    fun refreshDevices() {
        viewModelScope.launch { _fingerprints.value = repo.fingerprints() }
    }

    /**
     * Resolves the human label for the given saved-place ids and merges them into [placeLabels].
     */
    fun loadPlaceLabels(ids: Collection<String>) {
        // Only duplicates are removed; ids already present in placeLabels are fetched again.
        val missing = ids.distinct()
        if (missing.isEmpty()) return
        viewModelScope.launch {
            val resolved = repo.placeLabels(missing)
            // Merging keeps labels from other calls, and a newly resolved label overwrites an
            // older one for the same id.
            _placeLabels.update { it + resolved }
        }
    }

    /**
     * Activates this device with [code]. Re-tapping while an attempt is in flight is a no-op.
     */
    fun activate(code: String, label: String) {
        // The state is set before launching, so a second call made right after sees Activating and
        // returns.
        if (_activation.value == ApexActivationState.Activating) return
        _activation.value = ApexActivationState.Activating
        // A blank or whitespace-only label falls back to the device model; for example "  "
        // becomes Build.MODEL.
        val device = ApexDevice(
            label = label.trim().ifBlank { Build.MODEL },
            model = Build.MODEL,
            android = Build.VERSION.RELEASE,
            appVersion = "1.0.18",
        )
        viewModelScope.launch {
            val state = flow.activate(code, device)
            _activation.value = state
            // On any non-Active result the id is read back from the flow rather than cleared.
            _activatedClientId.value =
                if (state is ApexActivationState.Active) state.clientId else flow.activeClientId()
            repo.flush()
            _consent.value = repo.consent()
        }
    }

    /** Deliberate sign-out: deactivates and reloads the consent. */
    fun signOut() {
        // Runs on the IO dispatcher; StateFlow values can be set from any thread.
        viewModelScope.launch(Dispatchers.IO) {
            _activation.value = flow.deactivate()
            _activatedClientId.value = flow.activeClientId()
            repo.flush()
            _consent.value = repo.consent()
        }
    }

    /** Marks the activation as revoked locally. */
    fun markRevoked() {
        viewModelScope.launch(Dispatchers.IO) {
            // Stores whatever state the flow returns for revocation, then re-reads the client id
            // from the flow.
            _activation.value = flow.revoked()
            _activatedClientId.value = flow.activeClientId()
        }
    }

    fun setAllowlisted(hash: String, allowlisted: Boolean) {
        // The matching row changes at once; after saving and flushing, the whole list is replaced
        // by the repository's copy.
        _fingerprints.update { it.map { d -> if (d.hash == hash) d.copy(allowlisted = allowlisted) else d } }
        viewModelScope.launch { repo.setAllowlisted(hash, allowlisted); repo.flush(); _fingerprints.value = repo.fingerprints() }
    }

    fun setOwned(hash: String, owned: Boolean) {
        // Same optimistic pattern as setAllowlisted, for the owned flag.
        _fingerprints.update { it.map { d -> if (d.hash == hash) d.copy(owned = owned) else d } }
        viewModelScope.launch { repo.setOwned(hash, owned); repo.flush(); _fingerprints.value = repo.fingerprints() }
    }

    fun setEnabled(on: Boolean) {
        // Enabling requires consent of the current version; otherwise it is switched off.
        if (on && _consent.value?.version != PRO_CONSENT_VERSION) {
            // Writing false rather than ignoring the call also turns off an enabled flag left from
            // older consent; for example, consent version 1 with on=true stores false.
            repo.setEnabled(false)
            return
        }
        repo.setEnabled(on)
    }

    fun acceptConsent() {
        val now = System.currentTimeMillis()
        // The local consent and the repository receive the same timestamp.
        _consent.value = ProConsent(PRO_CONSENT_VERSION, now)
        repo.setConsent(PRO_CONSENT_VERSION, now)
    }

    fun acknowledge(id: String) = repo.acknowledge(id)
    fun markMine(id: String) = repo.markMine(id)
    fun markFalseAlarm(id: String) = repo.markFalseAlarm(id)

    /** Allowlists this live candidate. */
    fun allowlistLive(liveKey: String) = repo.allowlistLive(liveKey)

    /**
     * Marks or unmarks an SSID as a travel location.
     */
    fun setTravelSsid(ssid: String, travel: Boolean) = repo.setTravelSsid(ssid, travel)

    /** Deletes all data, then reloads consent and fingerprints and clears the place labels. */
    fun deleteAll() {
        // Deletion is called directly; the reload runs afterwards in a coroutine, after a flush.
        repo.deleteAll()
        viewModelScope.launch {
            repo.flush(); _consent.value = repo.consent(); _fingerprints.value = repo.fingerprints()
            _placeLabels.value = emptyMap()
        }
    }
}
