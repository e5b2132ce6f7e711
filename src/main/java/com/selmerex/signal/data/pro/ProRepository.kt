/*
 * Runs the Pro detection pipeline on one single-threaded worker, which serialises GPS fixes, scan
 * batches and user actions. Each scan batch fingerprints non-Wi-Fi sightings and records them at
 * the current place inside one store transaction. It then feeds a co-travel tracker for live
 * incidents and runs cross-place follow checks. Both paths end in applyDecision, where
 * IncidentPolicy chooses create, update, escalate or suppress. saveIncident then persists the
 * incident, queues a sync payload and patches the in-memory list. Alerts gathered in a task are
 * delivered afterwards on the coroutine scope. Start with load or start; close stops the worker
 * and closes the store.
 */
package com.selmerex.signal.data.pro

import android.content.Context
import com.selmerex.signal.data.apex.ApexIncidentPayloads
import com.selmerex.signal.data.apex.ApexTokenState
import com.selmerex.signal.data.apex.ProSync
import com.selmerex.signal.domain.Fleet
import com.selmerex.signal.domain.Geo
import com.selmerex.signal.domain.GpsSample
import com.selmerex.signal.domain.RadioKind
import com.selmerex.signal.domain.Sighting
import com.selmerex.signal.domain.SignatureClass
import com.selmerex.signal.pro.CoTravelTracker
import com.selmerex.signal.pro.Decision
import com.selmerex.signal.pro.DetectionMode
import com.selmerex.signal.pro.Fingerprint
import com.selmerex.signal.pro.HitContext
import com.selmerex.signal.pro.IdentityStrength
import com.selmerex.signal.pro.IncidentCandidate
import com.selmerex.signal.pro.IncidentEngine
import com.selmerex.signal.pro.IncidentPolicy
import com.selmerex.signal.pro.IncidentStatus
import com.selmerex.signal.pro.IncidentTier
import com.selmerex.signal.pro.LiveCandidate
import com.selmerex.signal.pro.LiveScore
import com.selmerex.signal.pro.PlaceEvent
import com.selmerex.signal.pro.PlaceKind
import com.selmerex.signal.pro.PlaceTracker
import com.selmerex.signal.pro.PlaceVisit
import com.selmerex.signal.pro.ProIncident
import com.selmerex.signal.pro.RadarPolicy
import com.selmerex.signal.pro.RadarPresence
import com.selmerex.signal.pro.RadarVerdict
import com.selmerex.signal.pro.ScoreInput
import com.selmerex.signal.pro.ScoreResult
import com.selmerex.signal.pro.SignalPlaces
import com.selmerex.signal.pro.StableFingerprint
import com.selmerex.signal.radio.ConnectedWifi
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * How long awaitWorkerResult waits for a queued task; after this the suspend readers return their
 * initial value, and startupState returns null.
 */
private const val WORKER_READ_TIMEOUT_SECONDS = 3L

/** Grace period, in milliseconds, for a warm snapshot. */
private const val SNAPSHOT_WARM_GRACE_MS = 20_000L

/** Labels of the declared places. */
val DECLARED_PLACE_LABELS: Set<String> = setOf("Home", "Office")

/**
 * When apexTokenState is given and returns non-null, loadNow decides token presence and
 * unavailability from it alone, without asking hasApexToken or isApexTokenUnavailable;
 * setEnabled(true) only asks hasApexToken.
 */
class ProRepository(
    context: Context,
    private val scope: CoroutineScope,
    private val clock: () -> Long,
    private val onAlert: (PendingAlert) -> Unit,
    private val onHitAlert: ((PendingAlert, HitContext?) -> Unit)? = null,
    private val hasApexToken: () -> Boolean,
    private val hasTagLocation: () -> Boolean,
    private val lastKnownFix: () -> Pair<Double, Double>? = { null },
    private val sync: ProSync? = null,
    private val isApexTokenUnavailable: () -> Boolean = { false },
    private val apexTokenState: (() -> ApexTokenState?)? = null,
    store: ProStore? = null,
    /** Feed phone-GPS fixes into the place tracker (legacy places).
     * Off by default: places follow the connected Wi-Fi. */
    private val legacyGpsPlaces: Boolean = false,
    /**
     * Reads the connected Wi-Fi; null = use [ConnectedWifi.read].
     */
    private val readNetworkOverride: ((Set<String>) -> ConnectedWifi?)? = null,
) {
    // An incident waiting for dispatchAlerts; hit is set only for cross-place decisions, because
    // applyDecision drops it for live candidates.
    data class PendingAlert(
        val incident: ProIncident,
        /** Cross-place hit context, or null. */
        val hit: HitContext? = null,
    )

    // A radar row before its verdict, one per fingerprint hash, with rssi the strongest reading in
    // the batch; nameCurrentPlace and useLastKnownPlace replay these as sightings at a newly
    // entered place.
    data class PresentDevice(
        val hash: String,
        val label: String,
        val strength: IdentityStrength,
        val deviceClass: SignatureClass?,
        val vendor: String?,
        val rssi: Int,
    )

    // The application context is held instead of the given one, so the repository keeps no
    // reference to a shorter-lived context.
    private val appContext = context.applicationContext

    /** Reads the connected Wi-Fi for the given travel SSIDs; swapped in tests. */
    private val readNetwork: (Set<String>) -> ConnectedWifi? =
        readNetworkOverride ?: { ssids -> ConnectedWifi.read(appContext, ssids) }

    // A supplied store is used as is, otherwise one is built here; close() closes it in both
    // cases.
    private val store = store ?: ProStore(context)
    // Shares the store and clock; its currentPlace flow is what most checks read, while
    // currentPlaceId is the id that sightings are recorded against.
    val places = PlaceRegistry(this.store, clock)

    // A single daemon thread, so it never keeps the process alive; tasks run in submission order,
    // and the plain fields below are read and written from its tasks.
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "pro-repository").apply { isDaemon = true }
    }

    // Chooses the create, update, escalate or suppress outcome for each candidate in
    // applyDecision.
    private val policy = IncidentPolicy()
    // Receives every non-Wi-Fi sighting together with the recent phone trail; a non-null result
    // becomes a live candidate in handleLive.
    private val coTravel = CoTravelTracker(legacyAlwaysMoving = legacyGpsPlaces)
    // GPS samples, oldest first, pruned in onFix to PHONE_TRAIL_MS (10 min) behind the newest fix.
    private val phoneTrail = ArrayDeque<GpsSample>()
    // Maps a sighting's source key to the live key of its current live session; cleared whenever
    // the registry's place id changes.
    private val liveKeys = HashMap<String, String>()
    // Live keys the user allowlisted; held in this set only, emptied by deleteAll.
    private val liveAllowlisted = HashSet<String>()
    // Every fingerprint stored during scan batches, by hash; onArrived uses it to turn hashes from
    // the store back into fingerprints.
    private val fingerprintCache = HashMap<String, StableFingerprint>()

    // GPS place tracker, fed only when legacyGpsPlaces is set; deleteAll replaces it with a fresh
    // one.
    private var tracker = PlaceTracker()
    // Null while offline or travelling, and then batches record no sightings and run no
    // cross-place checks.
    private var currentPlaceId: String? = null
    // Arrival time at the current place; crossPlace measures dwell from it.
    private var currentArrivedAt: Long = 0L
    private var lastFixAt: Long = 0L
    // Uppercased MACs of Wi-Fi sightings in the latest batch; a place signature and signal
    // matching both need at least two.
    private var wifiNow: Set<String> = emptySet()

    // The effective Pro state: true only when loadNow or setEnabled found every precondition met;
    // most worker tasks return early while it is false.
    private val _enabled = MutableStateFlow(false)
    val enabled = _enabled.asStateFlow()

    // Up to INCIDENT_LIMIT incidents; lookups by id and every open-state check read this list, not
    // the store.
    private val _incidents = MutableStateFlow<List<ProIncident>>(emptyList())
    val incidents = _incidents.asStateFlow()

    // Starts disabled with no place and zero counts until the first publish.
    private val _status = MutableStateFlow(ProStatus(false, null, null, false, 0L, 0, 0))
    val status = _status.asStateFlow()

    /** Devices visiting the current place right now (plus their identity verdict). */
    private val _presence = MutableStateFlow<List<RadarPresence>>(emptyList())
    val presence = _presence.asStateFlow()

    /**
     * Wi-Fi access points in the latest scan, one row per hashed BSSID. Held
     * separately from [_presence] (client fingerprints) so the two never mix.
     */
    private val _routers = MutableStateFlow<List<RouterPresence>>(emptyList())
    val routers = _routers.asStateFlow()

    // Time of the last signal-place match attempt, used to throttle resolveSignalPlace.
    private var lastSignalAt: Long = 0L
    // Devices in the latest live batch, in batch order; refilled every batch and emptied by
    // clearPresence.
    private val presentNow = LinkedHashMap<String, PresentDevice>()
    // Device hash to person name, rebuilt by reloadKnownState; a hash whose person has no stored
    // name is left out.
    private var knownByHash: Map<String, String> = emptyMap()
    private var personIdByHash: Map<String, String> = emptyMap()
    // Name of the latest hotspot network, used as the travel place's label in incident payloads.
    private var travelLabel: String? = null
    private var purgeJob: Job? = null
    // Together with publishedPlaceKey, lets publish detect a place change; the first publish never
    // counts as one.
    private var publishedOnce = false
    private var publishedPlaceKey: String? = null
    /** The latest scan batch showed at least one present device. */
    @Volatile private var scanHasData = false
    /** A radar snapshot was asked for before a scan had data; sent after the next batch. */
    @Volatile private var snapshotPending = false
    // Set only when no request is pending yet, so repeated requests do not push back the 20 s
    // grace period.
    @Volatile private var snapshotPendingAt = 0L

    // Suspends for up to 3 s while loadNow runs on the worker, then starts the purge loop; start()
    // queues the same work without waiting.
    suspend fun load() {
        awaitWorker { loadNow() }
        startPurgeLoop()
    }

    fun start() {
        worker.execute { loadNow() }
        startPurgeLoop()
    }

    // Consent and fingerprints are read in one worker task so they agree with each other.
    suspend fun startupState(): ProStartup? {
        var consent: ProConsent? = null
        var fingerprints: List<ProFingerprint> = emptyList()
        val ready = awaitWorkerResult {
            consent = store.consent()
            fingerprints = store.fingerprints(FINGERPRINT_LIMIT)
        }
        // Null means the read timed out, which lets a caller tell a slow worker apart from an
        // empty store.
        return if (ready) ProStartup(consent, fingerprints) else null
    }

    // Reconciles the stored enable with the current preconditions (tag location, consent version,
    // a present or unavailable token). It mirrors the result into ProPrefs and the flow, starts or
    // stops sync, reloads people and incidents, and publishes. Runs on the worker.
    private fun loadNow() {
        // Purge runs with a cutoff of now minus 30 days before incidents are read below.
        store.purge(clock() - RETENTION_MS)
        val consent = store.consent()
        val enabled = store.isEnabled()
        val tokenState = apexTokenState?.invoke()
        // A non-null token state decides on its own; without one, the hasApexToken callback is
        // asked.
        val hasToken = if (tokenState != null) tokenState is ApexTokenState.Present else hasApexToken()
        // An unavailable token, unlike a missing one, still lets radar run.
        val tokenUnavailable =
            if (tokenState != null) tokenState is ApexTokenState.Unavailable
            else !hasToken && isApexTokenUnavailable()
        val tagLocation = hasTagLocation()
        // Only the exact CONSENT_VERSION (2) counts; an older version or no consent leaves Pro
        // inactive.
        val consented = consent?.version == ProRepository.CONSENT_VERSION
        // Example: enabled, tag location and consent 2 with an Unavailable token state gives true;
        // the same flags with any other non-Present state give false.
        val active = enabled && tagLocation && consented && (hasToken || tokenUnavailable)
        // A stored enable whose preconditions no longer hold is switched off in the store, so
        // later loads also start disabled.
        if (enabled && !active) store.setEnabled(false)
        ProPrefs.write(
            appContext,
            enabled && tagLocation && consented && (hasToken || tokenUnavailable),
            consent?.version ?: 0,
        )
        _enabled.value = active
        if (active) sync?.start() else sync?.stop()
        reloadKnownState()
        // An inactive repository shows no radar or router rows.
        if (!active) clearPresence()
        _incidents.value = store.incidents(INCIDENT_LIMIT)
        // Only legacy GPS mode restores the last place; in Wi-Fi mode updateNetwork sets the place
        // on the next scan batch.
        if (active && legacyGpsPlaces) {
            store.lastPlaceId()?.let { id ->
                places.restore(id, clock())?.let {
                    currentPlaceId = it.id
                    // Arrival is stamped as now, so dwell after a restore counts from the reload.
                    currentArrivedAt = clock()
                }
            }
        }
        publish()
    }

    // Because tasks run in order, this returns once everything queued earlier has run, or after
    // the 3 s timeout.
    suspend fun flush() {
        awaitWorker {}
    }

    /**
     * Stops the purge loop and sync, drains the worker and closes the store.
     */
    fun close() {
        // The purge loop and sync stop first so they queue nothing new; shutdown lets queued tasks
        // finish for up to 5 s before the store closes. After this the executor rejects any
        // further task.
        purgeJob?.cancel()
        sync?.stop()
        worker.shutdown()
        try {
            worker.awaitTermination(5, TimeUnit.SECONDS)
        } catch (_: InterruptedException) {
            // The interrupt flag is restored for the caller, and the store is still closed.
            Thread.currentThread().interrupt()
        }
        store.close()
    }

    // Appends the fix to the phone trail and, in legacy mode, passes the tracker's arrive and
    // leave events in order before one publish and alert dispatch.
    fun onFix(latitude: Double, longitude: Double, at: Long) {
        worker.execute {
            if (!_enabled.value) return@execute
            val alerts = ArrayList<PendingAlert>()
            lastFixAt = at
            phoneTrail.addLast(GpsSample(at, latitude, longitude))
            // Pruning is measured against this fix: with samples at 0, 5 and 12 min, the 0-min one
            // is dropped (12 > 10) and 5 and 12 stay.
            while (phoneTrail.isNotEmpty() && at - phoneTrail.first().at > PHONE_TRAIL_MS) {
                phoneTrail.removeFirst()
            }
            if (legacyGpsPlaces) {
                for (event in tracker.onFix(latitude, longitude, at)) {
                    when (event) {
                        is PlaceEvent.Arrived -> onArrived(event, at, alerts)
                        is PlaceEvent.Left -> onLeft(event)
                    }
                }
            }
            publish()
            dispatchAlerts(alerts)
        }
    }

    /**
     * One scan's worth of confirmed sightings and the Apex fleet; drives both
     * cross-place and live-risk observations.
     */
    fun onScanBatch(
        seen: List<Sighting>,
        fleets: List<Fleet>,
        at: Long,
        /**
         * Sightings shown on the radar (presence and routers). Defaults to [seen].
         */
        live: List<Sighting> = seen,
    ) {
        // One batch is one worker task: network update, fingerprinting and incident checks in a
        // single store transaction, then radar rows, publish, any pending snapshot, and finally
        // alerts.
        worker.execute {
            // While disabled, a batch only clears what the radar shows.
            if (!_enabled.value) { clearPresence(); return@execute }
            // Wi-Fi sightings feed the current surroundings, never the incident
            // pipeline: an access point is not treated as a tracking device.
            wifiNow = seen.asSequence()
                .filter { it.kind == RadioKind.WIFI && it.mac.isNotBlank() }
                .map { it.mac.uppercase() }
                .toSet()
            // Follow the connected network on every batch.
            updateNetwork(at)
            val alerts = ArrayList<PendingAlert>()
            // Hashes with an open LIVE caution, computed before the loop so that incidents created
            // in this batch do not count; coTravel receives membership as acknowledged.
            val criticalHashes = _incidents.value
                .asSequence()
                .filter {
                    it.mode == DetectionMode.LIVE && it.tier == IncidentTier.CAUTION &&
                        isOpen(it.status)
                }
                .mapNotNull { it.fingerprintHash }
                .toSet()
            // Read after updateNetwork, so this batch's sightings go to the place the connected
            // network now points to.
            val placeId = currentPlaceId
            // Copied so the tracker sees one fixed trail for the whole batch.
            val phoneFixes = phoneTrail.toList()

            // The fingerprint + repeated-place sighting for every identity-bearing
            // device seen now. Everything below runs inside one store transaction.
            val fingerprintByHash = LinkedHashMap<String, StableFingerprint>()
            // Strongest RSSI per hash in this batch; readings of -70 and -55 for one hash keep
            // -55.
            val rssiByHash = HashMap<String, Int>()
            store.transact {
             for (s in seen) {
                // Gone sightings and Wi-Fi access points produce neither fingerprints nor live
                // observations.
                if (s.gone || s.kind == RadioKind.WIFI) continue
                val fingerprint = Fingerprint.of(s, fleets)
                // A suppressed hash is neither stored nor recorded, but coTravel still sees the
                // sighting with suppressed set.
                val suppressed = fingerprint != null && store.isSuppressed(fingerprint.hash)
                if (fingerprint != null && !suppressed) {
                    store.upsertFingerprint(fingerprint, at)
                    fingerprintCache[fingerprint.hash] = fingerprint
                    fingerprintByHash[fingerprint.hash] = fingerprint
                    rssiByHash[fingerprint.hash] = maxOf(
                        rssiByHash[fingerprint.hash] ?: Int.MIN_VALUE, s.rssi,
                    )
                    // Per-place sightings are stored only when there is a current place id.
                    if (placeId != null) {
                        store.recordSighting(fingerprint.hash, placeId, at, s.rssi)
                    }
                }
                val hash = fingerprint?.hash
                val acknowledged = hash != null && hash in criticalHashes
                // Every non-Wi-Fi sighting reaches the tracker, even one without a fingerprint.
                coTravel.observe(s, phoneFixes, fingerprint, at, suppressed, acknowledged)
                    ?.let { handleLive(it, fingerprint, s, fleets, at, alerts) }
             }
             if (placeId != null) {
                for (fingerprint in fingerprintByHash.values) {
                    // Runs once per distinct hash after the loop, using the batch's strongest RSSI
                    // for it.
                    crossPlace(fingerprint, placeId, at, rssiByHash[fingerprint.hash], alerts)
                }
                // Away from travel, an open live caution for a device now seen at
                // this place is raised to a danger.
                val currentId = places.currentPlace.value?.id
                // Skipped while the registry shows the travel place.
                if (currentId != "travel") {
                    for (hash in fingerprintByHash.keys) {
                        escalateTravelCaution(hash, placeId, at, alerts)
                    }
                }
             }
            }

            // Radar presence and routers come from the live stream.
            val presentNow = presentFrom(live, fleets)
            // The field is cleared and refilled so it holds exactly this batch's devices; the
            // local of the same name shadows it above.
            this.presentNow.clear()
            this.presentNow.putAll(presentNow)
            _routers.value = routersFrom(live)
            // publish runs after presentNow is refilled, so the presence flow reflects this batch.
            publish()
            if (legacyGpsPlaces) resolveSignalPlace(at)
            // A pending radar snapshot is sent once a scan has data, or after 20 s.
            scanHasData = this.presentNow.isNotEmpty()
            // Example: a snapshot requested at t=0 with no devices is sent by the first later
            // batch that has devices, or by the first batch at or after t=20 s even if empty.
            if (snapshotPending && (scanHasData || clock() - snapshotPendingAt >= SNAPSHOT_WARM_GRACE_MS)) {
                snapshotPending = false
                sync?.requestRadarSnapshot()
            }
            // Alerts go out last, after all state for the batch is saved and published.
            dispatchAlerts(alerts)
        }
    }

    // Only an OPEN incident moves to ACKNOWLEDGED; isOpen still counts it as open.
    fun acknowledge(id: String) {
        worker.execute {
            val incident = incidentById(id) ?: return@execute
            if (incident.status != IncidentStatus.OPEN) return@execute
            saveIncident(incident.copy(status = IncidentStatus.ACKNOWLEDGED))
            publish()
        }
    }

    // The device is marked owned when the incident has a hash, and the incident becomes MINE
    // whatever its status.
    fun markMine(id: String) {
        worker.execute {
            val incident = incidentById(id) ?: return@execute
            incident.fingerprintHash?.let { store.setOwned(it, true) }
            saveIncident(incident.copy(status = IncidentStatus.MINE))
            publish()
        }
    }

    // Incidents already MINE or ALLOWLISTED keep their status; any other becomes FALSE_ALARM, with
    // suppressedUntil 7 days ahead.
    fun markFalseAlarm(id: String) {
        worker.execute {
            val incident = incidentById(id) ?: return@execute
            if (incident.status == IncidentStatus.MINE ||
                incident.status == IncidentStatus.ALLOWLISTED
            ) return@execute
            saveIncident(
                incident.copy(
                    status = IncidentStatus.FALSE_ALARM,
                    suppressedUntil = clock() + FALSE_ALARM_MS,
                ),
            )
            publish()
        }
    }

    // Owning moves this hash's open incidents to MINE; un-owning closes only those in MINE.
    fun setOwned(hash: String, owned: Boolean) {
        worker.execute {
            store.setOwned(hash, owned)
            if (owned) resolveOpen(hash, IncidentStatus.MINE) else
                closeResolved(hash, IncidentStatus.MINE)
            publish()
        }
    }

    // Allowlisting moves open incidents to ALLOWLISTED; removing it closes only those in
    // ALLOWLISTED.
    fun setAllowlisted(hash: String, allowlisted: Boolean) {
        worker.execute {
            store.setAllowlisted(hash, allowlisted)
            if (allowlisted) {
                resolveOpen(hash, IncidentStatus.ALLOWLISTED)
            } else closeResolved(hash, IncidentStatus.ALLOWLISTED)
            publish()
        }
    }

    fun allowlistLive(liveKey: String) {
        worker.execute {
            allowlistLiveNow(liveKey)
            publish()
        }
    }

    // A fingerprinted incident allowlists its hash in the store; one without a hash falls back to
    // its live key, which is held in memory only.
    fun allowlistIncident(id: String) {
        worker.execute {
            val incident = incidentById(id) ?: return@execute
            val fingerprintHash = incident.fingerprintHash
            if (fingerprintHash != null) {
                store.setAllowlisted(fingerprintHash, true)
                resolveOpen(fingerprintHash, IncidentStatus.ALLOWLISTED)
            } else {
                incident.liveKey?.let(::allowlistLiveNow)
            }
            publish()
        }
    }

    fun setEnabled(enabled: Boolean) {
        if (!enabled) {
            // The flag drops immediately; the durable state is updated after
            // already-queued work.
            _enabled.value = false
            sync?.stop()
            worker.execute {
                _enabled.value = false
                store.setEnabled(false)
                val consent = store.consent()
                // Writes requested as false but keeps the stored consent version.
                ProPrefs.write(appContext, false, consent?.version ?: 0)
                clearPresence()
                scanHasData = false
                snapshotPending = false
                snapshotPendingAt = 0L
                publish()
            }
            return
        }
        // Enabling re-checks on the worker; here only hasApexToken is asked, while apexTokenState
        // and isApexTokenUnavailable are not consulted.
        worker.execute {
            val consent = store.consent()
            val tokenReady = hasApexToken()
            val active = tokenReady && hasTagLocation() &&
                consent?.version == CONSENT_VERSION
            _enabled.value = active
            // A fresh enable or disable starts with no scan data and no pending snapshot.
            scanHasData = false
            snapshotPending = false
            snapshotPendingAt = 0L
            store.setEnabled(active)
            if (active) sync?.start() else sync?.stop()
            ProPrefs.write(appContext, active, consent?.version ?: 0)
            publish()
        }
    }

    // Only records consent; enabled state changes only when setEnabled or loadNow runs afterwards.
    fun setConsent(version: Int, at: Long) {
        worker.execute { store.setConsent(version, at) }
    }

    // Read on the worker so it sees every write queued before it; null both when none is stored
    // and on timeout.
    suspend fun consent(): ProConsent? {
        var value: ProConsent? = null
        awaitWorker { value = store.consent() }
        return value
    }

    // Empty both for an empty store and on timeout.
    suspend fun fingerprints(): List<ProFingerprint> {
        var value: List<ProFingerprint> = emptyList()
        awaitWorker { value = store.fingerprints(FINGERPRINT_LIMIT) }
        return value
    }

    // Empty on timeout as well.
    suspend fun placeLabels(placeIds: Collection<String>): Map<String, String> {
        var value: Map<String, String> = emptyMap()
        awaitWorker { value = store.placeLabels(placeIds) }
        return value
    }

    /** Names the user's current place, first entering one from the last known
     * fix when there is none. */
    fun nameCurrentPlace(label: String, isHome: Boolean = label.trim() in DECLARED_PLACE_LABELS) {
        // Blank labels are ignored. Without a current place, one is first entered from the last
        // known fix, or from the manual key at 0,0, and the present devices are recorded there.
        worker.execute {
            val clean = label.trim()
            if (clean.isEmpty()) return@execute
            if (places.currentPlace.value == null) {
                val fix = lastKnownFix()
                val now = clock()
                // Without a fix the place gets the manual sentinel key.
                val manual = fix == null
                val place = places.arrive(
                    PlaceVisit(
                        placeKey = if (manual) MANUAL_PLACE_KEY else Geo.cellKey(
                            fix?.first ?: MANUAL_PLACE_LAT,
                            fix?.second ?: MANUAL_PLACE_LON,
                        ),
                        lat = fix?.first ?: MANUAL_PLACE_LAT,
                        lon = fix?.second ?: MANUAL_PLACE_LON,
                        arrivedAt = now,
                        leftAt = null,
                    ),
                    now,
                )
                // Replays present devices so their sightings count at the new place straight away.
                for (present in presentNow.values) {
                    store.recordSighting(present.hash, place.placeId, now, present.rssi)
                }
            }
            places.nameCurrent(clean, isHome)
            // currentPlaceId follows the registry after naming, and arrival restarts now.
            currentPlaceId = places.currentPlace.value?.id
            currentArrivedAt = clock()
            // Remember the visible networks as this place's signature.
            val placeId = currentPlaceId
            // A signature needs at least two visible networks; unlike captureSignature, this
            // overwrites an existing one.
            if (wifiNow.size >= 2 && placeId != null) {
                store.setPlaceSignature(placeId, wifiNow)
            }
            publish()
            // Runs on the worker, so onRadarOpened's sync requests are queued from here.
            sync?.requestHeartbeat()
            onRadarOpened()
        }
    }

    /** Marks or unmarks a Wi-Fi SSID as a travel (hotspot) network. */
    fun setTravelSsid(ssid: String, enabled: Boolean) {
        worker.execute {
            // Takes effect on the next batch, because updateNetwork reads travel SSIDs from the
            // store each time.
            store.setTravelSsid(ssid, enabled)
            publish()
        }
    }

    /** Re-learns the current place's baseline and refreshes the radar snapshot. */
    fun rebaselineCurrentPlace() {
        worker.execute {
            places.rebaselineCurrent()
            publish()
            // The snapshot request waits for scan data when the radar shows none yet.
            requestRadarSnapshotIfWarm()
        }
    }

    /** Enters the place at the last known fix, or the manual place when there
     * is no fix. */
    fun useLastKnownPlace() {
        // Returns early while disabled, unlike nameCurrentPlace; present devices are then recorded
        // at the entered place with their current RSSI.
        worker.execute {
            if (!_enabled.value) return@execute
            val fix = lastKnownFix()
            val now = clock()
            val manual = fix == null
            val place = places.arrive(
                PlaceVisit(
                    placeKey = if (manual) MANUAL_PLACE_KEY else Geo.cellKey(
                        fix?.first ?: MANUAL_PLACE_LAT,
                        fix?.second ?: MANUAL_PLACE_LON,
                    ),
                    lat = fix?.first ?: MANUAL_PLACE_LAT,
                    lon = fix?.second ?: MANUAL_PLACE_LON,
                    arrivedAt = now,
                    leftAt = null,
                ),
                now,
            )
            currentPlaceId = place.placeId
            currentArrivedAt = now
            for (present in presentNow.values) {
                store.recordSighting(present.hash, place.placeId, now, present.rssi)
            }
            publish()
        }
    }

    /** Re-read person/device state without asking for a new place snapshot. */
    fun refreshKnown() {
        worker.execute {
            // Presence verdicts are recomputed from the reloaded names without a full publish.
            reloadKnownState()
            publishPresence()
        }
    }

    // May run on the caller's thread or, from nameCurrentPlace, on the worker; it only touches
    // sync and the volatile snapshot flags.
    fun onRadarOpened() {
        sync?.requestRadarKnown()
        sync?.requestRadarGroups()
        requestRadarSnapshotIfWarm()
    }

    /** Requests a radar snapshot now if the scan has data, otherwise once it does. */
    private fun requestRadarSnapshotIfWarm() {
        if (scanHasData) {
            sync?.requestRadarSnapshot()
        } else {
            // Only the first of several requests stamps the time, so the 20 s grace period runs
            // from the earliest request.
            if (!snapshotPending) snapshotPendingAt = clock()
            snapshotPending = true
        }
    }

    /** The scan stopped: presence and any pending snapshot request are dropped. */
    fun onScanStopped() {
        worker.execute {
            // Scan stopped, so presence and routers clear and no pending snapshot survives.
            clearPresence()
            scanHasData = false
            snapshotPending = false
            snapshotPendingAt = 0L
        }
    }

    /** Forgets the co-travel tracks, so following is judged afresh. */
    fun resetFollowSession() {
        worker.execute { coTravel.reset() }
    }

    // Sync stops and the flags clear at once; the worker then wipes the store and all in-memory
    // state after earlier queued tasks, and writes ProPrefs as not requested with consent version
    // 0.
    fun deleteAll() {
        sync?.stop()
        scanHasData = false
        snapshotPending = false
        snapshotPendingAt = 0L
        worker.execute {
            store.deleteAll()
            coTravel.reset()
            tracker = PlaceTracker()
            places.reset()
            phoneTrail.clear()
            liveKeys.clear()
            liveAllowlisted.clear()
            fingerprintCache.clear()
            currentPlaceId = null
            currentArrivedAt = 0L
            lastFixAt = 0L
            travelLabel = null
            _enabled.value = false
            wifiNow = emptySet()
            lastSignalAt = 0L
            // Reset so the first publish after deletion does not count as a place change and send
            // a heartbeat.
            publishedOnce = false
            publishedPlaceKey = null
            _incidents.value = emptyList()
            // Reloaded from the emptied store rather than just cleared.
            reloadKnownState()
            clearPresence()
            ProPrefs.write(appContext, false, 0)
            publish()
        }
    }

    /** Points the place at the Wi-Fi connected now; live-correlation keys are
     * cleared when the place changes. Worker thread only. */
    private fun updateNetwork(at: Long) {
        // The prior id is kept to detect a change at the end.
        val before = places.currentPlace.value?.id
        // Travel SSIDs are read from the store on each batch.
        when (val net = readNetwork(store.travelSsids())) {
            // With no connected network, Wi-Fi mode goes offline, while legacy mode keeps its GPS
            // place.
            null -> if (!legacyGpsPlaces) {
                places.offline(at); currentPlaceId = null; currentArrivedAt = 0L }
            else -> if (net.isHotspot) {
                places.travelling(net.label, at); travelLabel = net.label
                currentPlaceId = null; currentArrivedAt = at
            } else {
                // connect may return null, which leaves no place id.
                currentPlaceId = places.connect(net, wifiNow, at)?.id
                currentArrivedAt = at
            }
        }
        // A new place id starts fresh live sessions, because liveKeyFor then mints new keys.
        if (places.currentPlace.value?.id != before) liveKeys.clear()
    }

    private fun onArrived(
        arrived: PlaceEvent.Arrived,
        at: Long,
        alerts: ArrayList<PendingAlert>,
    ) {
        // Presence belongs to the place just left.
        clearPresence()
        val visit = arrived.visit
        val result = places.arrive(visit, at)
        currentPlaceId = result.placeId
        currentArrivedAt = visit.arrivedAt
        // Saved so a later loadNow in legacy mode can restore this place.
        store.setLastPlaceId(result.placeId)
        // Remember this place's Wi-Fi signature if it has none yet.
        captureSignature(result.placeId)
        // Re-check the fingerprints already seen during this stay for a
        // cross-place follow.
        for (hash in store.fingerprintsAt(result.placeId, visit.arrivedAt)) {
            // Hashes not in this instance's cache, such as ones from before a restart, are
            // skipped.
            val fp = fingerprintCache[hash] ?: continue
            // With no observed RSSI here, the peak comes from the trail alone.
            crossPlace(fp, result.placeId, at, observedRssi = null, alerts = alerts)
        }
    }

    /** Adds a live key to the allowlist, forgets its co-travel source and marks
     * its open live incidents allowlisted. */
    private fun allowlistLiveNow(liveKey: String) {
        liveAllowlisted.add(liveKey)
        // The source key mapped to this live key is forgotten by coTravel; if none is mapped,
        // nothing is forgotten.
        liveKeys.entries.firstOrNull { it.value == liveKey }?.let { coTravel.forget(it.key) }
        val open = _incidents.value.filter {
            it.mode == DetectionMode.LIVE && it.liveKey == liveKey && isOpen(it.status)
        }
        for (incident in open) saveIncident(incident.copy(status = IncidentStatus.ALLOWLISTED))
    }

    /** Closes this hash's incidents that are in the [eligible] status. */
    private fun closeResolved(hash: String, eligible: IncidentStatus) {
        val stale = _incidents.value.filter {
            it.fingerprintHash == hash && it.status == eligible
        }
        for (incident in stale) {
            saveIncident(incident.copy(status = IncidentStatus.CLOSED))
        }
    }

    /** Moves this hash's open incidents to [status]. */
    private fun resolveOpen(hash: String, status: IncidentStatus) {
        val open = _incidents.value.filter { it.fingerprintHash == hash && isOpen(it.status) }
        for (incident in open) saveIncident(incident.copy(status = status))
    }

    /** Records the finished visit and leaves the current place. */
    private fun onLeft(left: PlaceEvent.Left) {
        clearPresence()
        // Without a current place id the finished visit is not recorded.
        val placeId = currentPlaceId ?: return
        places.leave(placeId)
        store.recordVisit(placeId, left.visit.arrivedAt, left.visit.leftAt)
        currentPlaceId = null
        currentArrivedAt = 0L
    }

    private fun crossPlace(
        fingerprint: StableFingerprint,
        placeId: String,
        at: Long,
        observedRssi: Int?,
        alerts: ArrayList<PendingAlert>,
    ) {
        val hash = fingerprint.hash
        // Suppressed hashes are never scored.
        if (store.isSuppressed(hash)) return
        val quietUntil = store.falseAlarmUntil(hash)
        // Nothing is scored inside a false-alarm window.
        if (quietUntil != null && at < quietUntil) return
        val current = places.currentPlace.value ?: return
        // Scored only for the place the registry currently shows.
        if (current.id != placeId) return

        // The verdict is judged against the store's regulars and the known-person map.
        val verdict = RadarPolicy.verdict(
            hash, fingerprint.strength, placeId, current.kind, knownByHash,
            store.regulars(),
        )
        // A known person's device, or one expected here, never raises a follow.
        if (verdict is RadarVerdict.Known || verdict is RadarVerdict.ExpectedHere) return

        // Trail lookups reach back 7 days.
        val earlierSince = at - LOOKBACK_MS
        // Only other places seen within the follow window count, and at least
        // MIN_FOLLOW_PLACES distinct places (this one included) are required.
        val followTrail = store.otherPlaces(hash, placeId, earlierSince)
            .filter { at - it.lastAt <= FOLLOW_TRIP_WINDOW_MS }
        // Example: trail places A (seen 2 h ago) and B (5 h ago) plus current C give 3, enough; a
        // place last seen 7 h ago was already removed by the 6 h window.
        val distinctPlaces = (followTrail.map { it.placeId } + placeId).distinct()
        if (distinctPlaces.size < MIN_FOLLOW_PLACES) return

        // A radar hit names the context place when that place is on the trail;
        // otherwise the most recent trail place is used.
        val hit = verdict as? RadarVerdict.Hit
        // The hit's context place is used only when that place is on the filtered trail.
        val poiHit = hit?.takeIf { h -> followTrail.any { it.placeId == h.contextPlace } }
        val poiSample = followTrail.maxByOrNull { trail -> trail.lastAt }
        // When the size check passes the trail holds at least two places, so poiSample is non-null
        // and the return is not reached.
        val contextPlaceId = poiHit?.contextPlace
            ?: poiSample?.placeId
            ?: return
        // Visit count comes from the hit, else from this hash's regular entry at the context
        // place, else 1.
        val visits = poiHit?.visits
            ?: store.regulars().firstOrNull { it.hash == hash && it.placeId == contextPlaceId }
                ?.visits
            ?: 1
        // Blank labels fall through to the generic wording.
        val contextName = store.placeLabel(contextPlaceId)?.trim()?.takeIf { it.isNotEmpty() }
            ?: "a known place"
        val currentName = current.label.trim().takeIf { it.isNotEmpty() }
            ?: store.placeLabel(placeId)?.trim()?.takeIf { it.isNotEmpty() }
            ?: "your current place"
        val hitContext = HitContext(
            contextPlaceId, contextName, visits, currentName,
            store.placeState(contextPlaceId)?.first ?: PlaceKind.LEARNED,
        )

        val recentTrail = poiSample != null && at - poiSample.lastAt <= FOLLOW_TRIP_WINDOW_MS
        // Earliest sighting of this hash here since arrival, or now when the store has none.
        val firstSeenHere = store.firstSeenAt(hash, placeId, currentArrivedAt) ?: at
        // Integer minutes, floored at 0: arrived 10:00 and first seen 10:25 gives 25; 90 s gives
        // 1; a first sighting before arrival gives 0.
        val dwellMinutes = ((firstSeenHere - currentArrivedAt) / 60_000).toInt().coerceAtLeast(0)
        // Strongest of the trail peaks and this batch's reading; Int.MIN_VALUE when neither
        // exists.
        val peakRssi = maxOf(
            followTrail.maxOfOrNull { it.peakRssi } ?: Int.MIN_VALUE,
            observedRssi ?: Int.MIN_VALUE,
        )
        val score = IncidentEngine.score(
            ScoreInput(
                fingerprint.strength,
                DetectionMode.CROSS_PLACE,
                distinctPlaces.size,
                store.tripDays(hash, earlierSince),
                dwellMinutes,
                recentTrail,
                peakRssi,
                fingerprint.deviceClass,
                0,
            ),
        ).let {
            // A cross-place follow is always at least a caution.
            it.copy(tier = maxOf(it.tier, IncidentTier.CAUTION))
        }
        // A cross-place candidate carries no live key; matches pairs it by fingerprint hash.
        val candidate = IncidentCandidate(
            fingerprint = fingerprint,
            liveKey = null,
            mode = DetectionMode.CROSS_PLACE,
            score = score,
            places = distinctPlaces,
            firstAt = firstSeenHere,
            lastAt = at,
            peakRssi = peakRssi,
        )
        applyDecision(candidate, at, alerts, hitContext)
    }

    private fun escalateTravelCaution(
        hash: String,
        currentId: String,
        at: Long,
        alerts: ArrayList<PendingAlert>,
    ) {
        // Only the first open LIVE caution for the hash is raised; once it is DANGER it no longer
        // matches, so this fires once per incident.
        val live = _incidents.value.firstOrNull {
            it.mode == DetectionMode.LIVE && it.fingerprintHash == hash &&
                it.tier == IncidentTier.CAUTION && isOpen(it.status)
        } ?: return
        // Score becomes at least 80, first and last are set to now, and this place is added once.
        val updated = live.copy(
            tier = IncidentTier.DANGER,
            score = maxOf(live.score, 80),
            firstAt = at,
            lastAt = at,
            places = (live.places + currentId).distinct(),
        )
        saveIncident(updated)
        // This escalation always alerts, bypassing the policy.
        alerts.add(PendingAlert(updated))
    }

    private fun handleLive(
        observation: LiveCandidate,
        fingerprint: StableFingerprint?,
        sighting: Sighting,
        fleets: List<Fleet>,
        at: Long,
        alerts: ArrayList<PendingAlert>,
    ) {
        // Without legacy GPS places, live correlation only runs while travelling.
        if (!legacyGpsPlaces && places.currentPlace.value?.id != "travel") return
        // The key is resolved before the allowlist check, so an allowlisted source keeps its key
        // mapping.
        val key = liveKeyFor(sighting.key, at)
        if (key in liveAllowlisted) return
        if (fingerprint != null) {
            val quietUntil = store.falseAlarmUntil(fingerprint.hash)
            if (quietUntil != null && at < quietUntil) return
        }
        // Without a fingerprint class, the first fleet named by the sighting whose kind is not
        // OTHER supplies it.
        val deviceClass = fingerprint?.deviceClass
            ?: fleets.firstOrNull { it.id in sighting.fleetIds && it.kind != SignatureClass.OTHER }?.kind
        val score = LiveScore.score(observation, deviceClass)
        val travelling = places.currentPlace.value?.id == "travel"

        // While travelling, an open live incident for the same tracker is raised
        // to a danger instead of starting a second one.
        val trackedHash = observation.fingerprint?.hash
        // Only while travelling is an existing open LIVE caution or higher for this tracker looked
        // up.
        val existing = if (travelling && trackedHash != null) {
            _incidents.value.firstOrNull {
                it.mode == DetectionMode.LIVE && it.fingerprintHash == trackedHash &&
                    isOpen(it.status) && it.tier >= IncidentTier.CAUTION
            }
        } else null
        // Raised when the tracker appears under a different live key, i.e. a new session, or has
        // been followed for at least 600 000 ms (10 min) in this one.
        if (existing != null && (existing.liveKey != key || observation.durationMs >= 600_000)) {
            val updated = existing.copy(
                tier = IncidentTier.DANGER,
                score = maxOf(existing.score, 80),
                firstAt = at,
                lastAt = at,
                places = (existing.places + "travel").distinct(),
            )
            saveIncident(updated)
            alerts.add(PendingAlert(updated))
            return
        }

        // Live scores are capped at 79, e.g. 92 becomes 79; the tier is CAUTION while travelling
        // and at most CAUTION otherwise.
        val result = ScoreResult(
            score = minOf(score.score, LIVE_CAP),
            tier = if (travelling) IncidentTier.CAUTION else minOf(score.tier, IncidentTier.CAUTION),
            factors = score.factors,
        )
        // Places are the travel marker while travelling, otherwise the current place id if any.
        val candidate = IncidentCandidate(
            fingerprint = fingerprint,
            liveKey = key,
            mode = DetectionMode.LIVE,
            score = result,
            places = if (travelling) listOf("travel")
                    else listOfNotNull(currentPlaceId),
            firstAt = sighting.firstSeen,
            lastAt = at,
            peakRssi = observation.peakRssi,
        )
        applyDecision(candidate, at, alerts)
    }

    /** Reuses the live key of a source until its live incident has been quiet
     * for longer than [LIVE_SESSION_GAP_MS]. */
    private fun liveKeyFor(sourceKey: String, at: Long): String {
        // The previous key is kept unless its incident went quiet for more than 30 min.
        val previous = liveKeys[sourceKey]
        val current = previous?.let { key ->
            _incidents.value.firstOrNull {
                it.liveKey == key && it.mode == DetectionMode.LIVE
            }
        }
        // Example: key K's incident last updated 10:00; a sighting at 10:45 mints a new key, one
        // at 10:20 reuses K.
        if (current != null && at - current.lastAt > LIVE_SESSION_GAP_MS) {
            val fresh = UUID.randomUUID().toString()
            liveKeys[sourceKey] = fresh
            return fresh
        }
        // A key with no matching incident, or none yet, is reused or created without any age
        // check.
        return previous ?: UUID.randomUUID().toString().also { liveKeys[sourceKey] = it }
    }

    /** One present device per fingerprint, keeping its strongest signal. */
    private fun presentFrom(sightings: List<Sighting>, fleets: List<Fleet>): LinkedHashMap<String, PresentDevice> {
        val result = LinkedHashMap<String, PresentDevice>()
        for (sighting in sightings) {
            if (sighting.gone || sighting.kind == RadioKind.WIFI) continue
            val fingerprint = Fingerprint.of(sighting, fleets) ?: continue
            val existing = result[fingerprint.hash]
            // Later sightings of a hash overwrite label and vendor, but RSSI keeps the maximum.
            result[fingerprint.hash] = PresentDevice(
                hash = fingerprint.hash, label = fingerprint.label,
                strength = fingerprint.strength, deviceClass = fingerprint.deviceClass,
                vendor = sighting.vendor,
                rssi = maxOf(existing?.rssi ?: Int.MIN_VALUE, sighting.rssi),
            )
        }
        return result
    }

    /**
     * One row per Wi-Fi access point (hashed BSSID, or MAC when the key is blank),
     * keeping its strongest signal.
     */
    private fun routersFrom(sightings: List<Sighting>): List<RouterPresence> {
        val result = LinkedHashMap<String, RouterPresence>()
        for (sighting in sightings) {
            if (sighting.kind != RadioKind.WIFI || sighting.gone) continue
            // The sighting key is preferred and the MAC used only when it is blank; rows with
            // neither are skipped.
            val bssid = sighting.key.ifBlank { sighting.mac }
            if (bssid.isBlank()) continue
            // Rows are keyed by the SHA-256 hex of that identifier.
            val hash = sha256Hex(bssid)
            val existing = result[hash]
            result[hash] = RouterPresence(
                hash,
                sighting.vendor?.trim()?.takeIf { it.isNotEmpty() },
                maxOf(existing?.rssi ?: Int.MIN_VALUE, sighting.rssi),
            )
        }
        // Strongest first, so -40 precedes -60; equal RSSI falls back to hash order.
        return result.values.sortedWith(
            compareByDescending<RouterPresence> { it.rssi }.thenBy { it.hash },
        )
    }

    /** SHA-256 hex digest, used as a router's local row key. */
    private fun sha256Hex(input: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    private fun publishPresence() {
        // With no devices only presence is emptied, and router rows stay.
        if (presentNow.isEmpty()) {
            // Router rows are left as they are.
            if (_presence.value.isNotEmpty()) _presence.value = emptyList()
            return
        }
        // The travel place counts as no place for verdicts.
        val place = places.currentPlace.value?.takeUnless { it.id == "travel" }
        // Regulars are only needed when there is a place to judge against.
        val regulars = if (place != null) store.regulars() else emptyList()
        _presence.value = presentNow.values.map { present ->
            val known = knownByHash[present.hash]
            // With a place, RadarPolicy judges; without one, only a known identity is shown and
            // everything else is Unknown.
            val verdict: RadarVerdict = when {
                place != null -> RadarPolicy.verdict(
                    present.hash, present.strength, place.id, place.kind, knownByHash, regulars,
                )
                // Without a place (travel/offline) only a known identity is shown.
                known != null -> RadarVerdict.Known(known)
                else -> RadarVerdict.Unknown
            }
            // A suppressed hash never shows as a hit.
            val shown = if (verdict is RadarVerdict.Hit && store.isSuppressed(present.hash)) {
                RadarVerdict.Unknown
            } else verdict
            // Rows are sorted strongest RSSI first, ties by ascending hash.
            RadarPresence(
                hash = present.hash, label = present.label, person = known,
                rssi = present.rssi, verdict = shown, strength = present.strength,
                deviceClass = present.deviceClass, personId = personIdByHash[present.hash],
                vendor = present.vendor,
            )
        }.sortedWith(compareByDescending<RadarPresence> { it.rssi }.thenBy { it.hash })
    }

    // Presence and router rows are emptied together.
    private fun clearPresence() {
        presentNow.clear()
        if (_presence.value.isNotEmpty()) _presence.value = emptyList()
        if (_routers.value.isNotEmpty()) _routers.value = emptyList()
    }

    // OPEN and ACKNOWLEDGED count as open; every other status does not.
    private fun isOpen(status: IncidentStatus) =
        status == IncidentStatus.OPEN || status == IncidentStatus.ACKNOWLEDGED

    private fun publish() {
        val place = places.currentPlace.value
        val placeId = place?.id
        // Label falls back to the store's label, then to Offline while enabled; it is null when
        // disabled with no place.
        val displayLabel = place?.label?.takeIf { it.isNotBlank() }
            ?: placeId?.let(store::placeLabel) ?: if (_enabled.value) "Offline" else null
        // Joins id and label with a NUL character, so a rename counts as a change just as a move
        // does: p1 labelled Home and p1 labelled Office differ.
        val placeKey = "${placeId.orEmpty()}\u0000${displayLabel.orEmpty()}"
        val placeChanged = publishedOnce && publishedPlaceKey != placeKey
        publishedPlaceKey = placeKey
        publishedOnce = true
        // The fingerprint count is read from the store on every publish.
        val current = ProStatus(
            enabled = _enabled.value,
            currentPlaceKey = placeId,
            currentPlaceLabel = displayLabel,
            placePending = places.pendingName.value,
            lastFixAt = lastFixAt,
            openIncidents = _incidents.value.count { isOpen(it.status) },
            fingerprints = store.fingerprintCount(),
        )
        _status.value = current
        // A changed place or label refreshes the backend heartbeat.
        if (placeChanged) sync?.requestHeartbeat()
        // Every publish also recomputes presence verdicts.
        publishPresence()
    }

    private fun incidentById(id: String): ProIncident? =
        _incidents.value.firstOrNull { it.id == id }

    private fun applyDecision(
        candidate: IncidentCandidate,
        at: Long,
        alerts: ArrayList<PendingAlert>,
        hit: HitContext? = null,
    ) {
        // All incidents for the same live key or fingerprint hash are gathered first.
        val existing = _incidents.value.filter { matches(it, candidate) }
        // An open incident is preferred, then any not CLOSED, then a closed one.
        val incident = existing.firstOrNull { isOpen(it.status) }
            ?: existing.firstOrNull { it.status != IncidentStatus.CLOSED }
            ?: existing.firstOrNull()
        // Hit context only applies to cross-place candidates.
        val hitForCandidate = hit.takeIf { candidate.mode == DetectionMode.CROSS_PLACE }
        when (val decision = policy.decide(incident, candidate, at, hitForCandidate)) {
            is Decision.Create -> {
                saveIncident(decision.incident)
                // Created incidents alert only at CAUTION or above.
                if (decision.incident.tier >= IncidentTier.CAUTION) {
                    alerts.add(PendingAlert(decision.incident, hitForCandidate))
                }
            }
            is Decision.Update -> {
                saveIncident(decision.incident)
                // Updates alert only when the policy asks and the tier is at least CAUTION.
                if (decision.alert && decision.incident.tier >= IncidentTier.CAUTION) {
                    alerts.add(PendingAlert(decision.incident, hitForCandidate))
                }
            }
            is Decision.Escalate -> {
                saveIncident(decision.incident)
                if (decision.incident.tier >= IncidentTier.CAUTION) {
                    // Escalations re-alert.
                    alerts.add(PendingAlert(decision.incident, hitForCandidate))
                }
            }
            // A suppressed candidate changes nothing and raises no alert.
            Decision.Suppress -> Unit
        }
    }

    private fun matches(incident: ProIncident, candidate: IncidentCandidate): Boolean =
        if (candidate.mode == DetectionMode.LIVE) {
            incident.mode == DetectionMode.LIVE &&
                incident.liveKey != null && incident.liveKey == candidate.liveKey
        } else {
            incident.mode == DetectionMode.CROSS_PLACE &&
                incident.fingerprintHash == candidate.fingerprint?.hash
        }

    // Runs on the worker and persists the incident, queues its sync payload, then patches the
    // in-memory list.
    private fun saveIncident(incident: ProIncident) {
        store.upsertIncident(incident)
        // Payload labels come from the store; the travel place gets the hotspot label or
        // Travelling.
        val labels = store.placeLabels(incident.places).toMutableMap()
        if ("travel" in incident.places) {
            labels["travel"] = travelLabel ?: "Travelling"
        }
        val payload = ApexIncidentPayloads.build(incident, labels)
        // The encoded payload is queued with the current time before sync is nudged.
        store.enqueueIncident(incident, ApexIncidentPayloads.encode(payload), clock())
        sync?.requestSync()
        // A persisted CROSS_PLACE incident refreshes the radar snapshot.
        if (incident.mode == DetectionMode.CROSS_PLACE) requestRadarSnapshotIfWarm()
        val current = _incidents.value
        // A new incident is put first; an existing one is replaced in place, keeping its position.
        _incidents.value = if (current.none { it.id == incident.id }) {
            listOf(incident) + current
        } else {
            current.map { if (it.id == incident.id) incident else it }
        }
    }

    /** Stores the visible networks as a place's signature unless it already has one. */
    private fun captureSignature(placeId: String) {
        // Fewer than two networks makes no signature, the same threshold nameCurrentPlace uses.
        if (wifiNow.size < 2) return
        if (store.placeSignature(placeId).isNotEmpty()) return
        store.setPlaceSignature(placeId, wifiNow)
    }

    /**
     * Adopts the place whose stored Wi-Fi signature best matches the networks
     * visible now, at most once per [SIGNAL_MATCH_MS]. Worker thread only.
     */
    private fun resolveSignalPlace(at: Long) {
        if (wifiNow.size < 2) return
        // At most one attempt per 10 s, stamped before matching so a failed match also waits;
        // batches at 0, 4 and 11 s try at 0 and 11.
        if (at - lastSignalAt < SIGNAL_MATCH_MS) return
        lastSignalAt = at
        val match = SignalPlaces.best(store.placeSignatures(), wifiNow) ?: return
        // Already at the matched place, so nothing changes.
        if (match == currentPlaceId) return
        // A match the registry cannot adopt is ignored.
        val place = places.adopt(match, at) ?: return
        currentPlaceId = place.id
        currentArrivedAt = at
        store.setLastPlaceId(place.id)
        publish()
    }

    /** Runs on [worker]; maps each device hash to its person's name. */
    private fun reloadKnownState() {
        val names = store.knownPeople()
        personIdByHash = store.personDevices()
        // Hashes whose person has no stored name are left out of the name map but kept in
        // personIdByHash.
        knownByHash = personIdByHash.mapNotNull { (hash, personId) ->
            names[personId]?.let { hash to it }
        }.toMap()
    }

    /**
     * Delivers alerts on [scope], through the hit callback when one is set.
     */
    private fun dispatchAlerts(alerts: List<PendingAlert>) {
        // Nothing is launched for an empty list or while disabled.
        if (alerts.isEmpty() || !_enabled.value) return
        // Read once, so a whole batch goes through one callback.
        val dispatch = onHitAlert
        // Delivery runs on the scope, not the worker, so callbacks cannot stall it.
        scope.launch {
            for (alert in alerts) {
                // Checked before each alert, so disabling mid-delivery drops the rest.
                if (!_enabled.value) return@launch
                if (dispatch != null) {
                    // runCatching keeps one failing callback from stopping the remaining alerts.
                    runCatching { dispatch(alert, alert.hit) }
                } else {
                    runCatching { onAlert(alert) }
                }
            }
        }
    }

    // Blocks an IO thread on a latch while the worker runs block.
    private suspend fun awaitWorkerResult(block: () -> Unit): Boolean = withContext(Dispatchers.IO) {
        val latch = CountDownLatch(1)
        worker.execute {
            try {
                block()
            } finally {
                // Counted down in finally so a throwing block still releases the waiter.
                latch.countDown()
            }
        }
        // False if 3 s pass first; the task is not cancelled and may still run afterwards.
        latch.await(WORKER_READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
    }

    private suspend fun awaitWorker(block: () -> Unit) {
        awaitWorkerResult(block)
    }

    /** Applies retention every hour while the app stays alive. */
    private fun startPurgeLoop() {
        // A running loop is kept, so load and start can both be called.
        if (purgeJob?.isActive == true) return
        purgeJob = scope.launch {
            while (true) {
                // The first purge comes one hour after start, since loadNow has already purged
                // once.
                delay(PURGE_INTERVAL_MS)
                val cutoff = clock() - RETENTION_MS
                // The cutoff is taken when the timer fires; the purge and reload run on the
                // worker.
                worker.execute {
                    store.purge(cutoff)
                    // Incidents are reloaded so purged ones leave the in-memory list.
                    _incidents.value = store.incidents(INCIDENT_LIMIT)
                    publish()
                }
            }
        }
    }

    companion object {
        /** Corroborated re-sightings across this window → cross-place tracking. */
        const val LOOKBACK_MS = 7 * 24 * 60 * 60 * 1000L
        /**
         * 30 days; anything older is purged at load and hourly.
         */
        const val RETENTION_MS = 30 * 24 * 60 * 60 * 1000L
        /**
         * 7 days of quiet after a false alarm.
         */
        const val FALSE_ALARM_MS = 7 * 24 * 60 * 60 * 1000L
        const val INCIDENT_LIMIT = 200
        const val FINGERPRINT_LIMIT = 200
        /**
         * 30 minutes of silence starts a new live session key.
         */
        const val LIVE_SESSION_GAP_MS = 30 * 60_000L
        /** Highest score a live incident can carry. */
        const val LIVE_CAP = 79
        /** Place key used when no fix is known. */
        const val MANUAL_PLACE_KEY = "manual-current-place"
        /** Coordinates stored for the manual place. */
        const val MANUAL_PLACE_LAT = 0.0
        const val MANUAL_PLACE_LON = 0.0
        const val PURGE_INTERVAL_MS = 60 * 60 * 1000L
        /** Minimum time between Wi-Fi signature matches. */
        const val SIGNAL_MATCH_MS = 10_000L
        /** How long phone fixes stay in the trail. */
        const val PHONE_TRAIL_MS = 10 * 60_000L
        /** Minimum distinct places (the current one included) before a
         * cross-place follow is scored. */
        const val MIN_FOLLOW_PLACES = 3
        /** Only other places seen this recently count towards a follow. */
        const val FOLLOW_TRIP_WINDOW_MS = 6 * 60 * 60_000L
        const val PREVIOUS_WINDOW_MS = FOLLOW_TRIP_WINDOW_MS
        /**
         * ProPrefs checks for the literal 2, so changing this needs a matching change there.
         */
        const val CONSENT_VERSION = 2
    }
}
