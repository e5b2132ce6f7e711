package com.selmerex.signal.ui

import android.app.Application
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.location.Geocoder
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selmerex.signal.ArrivalsState
import com.selmerex.signal.SignalApp
import com.selmerex.signal.data.PathTiles
import com.selmerex.signal.data.clearStore
import com.selmerex.signal.data.importFleets
import com.selmerex.signal.data.readRadios
import com.selmerex.signal.domain.AppSettings
import com.selmerex.signal.domain.DebriefDoc
import com.selmerex.signal.domain.DebriefPlaces
import com.selmerex.signal.domain.DebriefWindow
import com.selmerex.signal.domain.FilterLogic
import com.selmerex.signal.domain.FilterPreset
import com.selmerex.signal.domain.FilterState
import com.selmerex.signal.domain.Fleet
import com.selmerex.signal.domain.Geo
import com.selmerex.signal.domain.GpsSample
import com.selmerex.signal.domain.ListLine
import com.selmerex.signal.domain.ListSort
import com.selmerex.signal.domain.LogExportKind
import com.selmerex.signal.domain.LogExportRadios
import com.selmerex.signal.domain.LogRadio
import com.selmerex.signal.domain.MacUtil
import com.selmerex.signal.domain.MatchRule
import com.selmerex.signal.domain.PersistedConfig
import com.selmerex.signal.domain.RadioBookmarks
import com.selmerex.signal.domain.RadioKind
import com.selmerex.signal.domain.Rssi
import com.selmerex.signal.domain.RssiSample
import com.selmerex.signal.domain.RuleKind
import com.selmerex.signal.domain.Sighting
import com.selmerex.signal.domain.SignatureCandidate
import com.selmerex.signal.domain.SignatureClass
import com.selmerex.signal.domain.SignatureFamilyHint
import com.selmerex.signal.domain.SignatureListSort
import com.selmerex.signal.domain.SitDiff
import com.selmerex.signal.domain.SitFile
import com.selmerex.signal.domain.SitPathPlot
import com.selmerex.signal.domain.SitRadio
import com.selmerex.signal.domain.SitSummary
import com.selmerex.signal.domain.SitUi
import com.selmerex.signal.domain.StrengthSort
import com.selmerex.signal.domain.ViewMode
import com.selmerex.signal.domain.WatchTarget
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** State and actions of the main screens, on top of [SignalApp]'s objects. */
class SignalViewModel(application: Application) : AndroidViewModel(application) {

    val app = application as SignalApp

    private val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val _acceptedDisclaimer = MutableStateFlow(prefs.getBoolean(KEY_DISCLAIMER, false))

    /** True once the user has accepted the start-up disclaimer; kept across starts. */
    val acceptedDisclaimer: StateFlow<Boolean> = _acceptedDisclaimer.asStateFlow()

    fun acceptDisclaimer() {
        prefs.edit().putBoolean(KEY_DISCLAIMER, true).apply()
        _acceptedDisclaimer.value = true
    }


    // Live tab and shell
    private val _displayPaused = MutableStateFlow(false)

    /** The list shown while the display is paused. */
    private var heldDevices: List<Sighting> = emptyList()

    /** When each key last raised a signature alert (epoch ms); sorts the ALERTS order. */
    val lastAlertAt = MutableStateFlow<Map<String, Long>>(emptyMap())
    val _alertedKeys = MutableStateFlow<Set<String>>(emptySet())

    /** Flash end time per key; a repeated hit replaces the time, see [FlashCollector]. */
    val flashUntil: MutableMap<String, Long> = java.util.concurrent.ConcurrentHashMap()
    val _flashKeys = MutableStateFlow<Set<String>>(emptySet())

    /** Bumped once per beep: [BeepSnap.seq] grows so a repeat for one key is a new value. */
    val _beepSnap = MutableStateFlow(BeepSnap())
    val beepSnap: StateFlow<BeepSnap> = _beepSnap.asStateFlow()

    private val _selectedKey = MutableStateFlow<String?>(null)

    /** The selected device as last heard; stays when it leaves the registry. */
    val heldSelected = MutableStateFlow<Sighting?>(null)

    private val _openClasses = MutableStateFlow<Set<String>>(emptySet())
    private val _openSignatures = MutableStateFlow<Set<String>>(emptySet())

    private val _focusLive = MutableStateFlow(0)

    /** Grows by one each time the Live list should jump to its top. */
    val focusLive: StateFlow<Int> = _focusLive.asStateFlow()

    private val _liveTour = MutableStateFlow(false)

    /** True while the live tour is shown over the shell. */
    val liveTour: StateFlow<Boolean> = _liveTour.asStateFlow()

    /**
     * The Live tab's state: registry, stats and config packed by [LiveUiTriple], with the pause
     * flag and alert times by [LiveUiTriplePair], then filtered and sorted as the settings say.
     */
    val liveUi: StateFlow<SignalUi> = combine(
        combine(
            combine(app.devices.devices, app.devices.stats, app.config.config, LiveUiTriple::make),
            combine(_displayPaused, lastAlertAt) { paused, alerts -> paused to alerts },
        ) { triple, pair -> LiveUiTriplePair.make(triple, pair) },
        combine(heldSelected, _flashKeys, _alertedKeys, _openClasses, _openSignatures) { sel, flash, alerted, classes, sigs ->
            LiveMarks(sel, flash, alerted, classes, sigs)
        },
        combine(app.apexFeatures.features, app.apexAlerts.latest, LiveUiFeaturesAlert::make),
        app.tak.status,
    ) { (triple, pair), marks, (features, latestAlert), takStatus ->
        val (list, stats, config) = triple
        val paused = pair.first as Boolean
        @Suppress("UNCHECKED_CAST")
        val alerts = pair.second as Map<String, Long>
        val devices = if (paused) heldDevices else liveList(list, config, alerts, System.currentTimeMillis())
        heldDevices = devices
        SignalUi(
            settings = config.settings,
            filter = config.filter,
            fleets = config.fleets,
            devices = devices,
            stats = stats,
            displayPaused = paused,
            selected = marks.selected,
            flashKeys = marks.flashKeys,
            alertedKeys = marks.alertedKeys,
            openClasses = marks.openClasses,
            openSignatures = marks.openSignatures,
            features = features,
            latestAlert = latestAlert,
            logLines = app.logs.lines,
            takStatus = takStatus,
            arrivals = ArrivalsState.of(list, config.arrivalKnownKeys),
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, SignalUi(settings = app.config.settings))

    init {
        viewModelScope.launch {
            combine(_selectedKey, app.devices.devices) { key, list -> SelectedSightingLookup()(key, list) }
                .collect(SelectedSightingCollector(this@SignalViewModel))
        }
        // A signature radio that was not in the registry's last emission is a hit: it flashes
        // and, with snapToBeep, beeps.
        viewModelScope.launch {
            var present = emptySet<String>()
            flow {
                app.devices.devices.collect { list ->
                    val now = list.filter { it.fleetIds.isNotEmpty() && !it.gone }.map { it.key }.toSet()
                    for (key in now - present) emit(key)
                    present = now
                }
            }.collect(FlashCollector(this@SignalViewModel, viewModelScope))
        }
    }

    /**
     * [list] filtered by the saved filter, less the radios unheard for the decay time, in the
     * list order; the timeline keeps every radio, newest first.
     */
    private fun liveList(list: List<Sighting>, config: PersistedConfig, alerts: Map<String, Long>, now: Long): List<Sighting> {
        val s = config.settings
        val shown = config.filter.apply(list, config.fleets)
        if (s.viewMode == ViewMode.TIMELINE) {
            return shown.sortedWith(ThenByMacComparator(LastSeenDescendingComparator()))
        }
        val live = shown.filter { !it.gone && it.lastSeen >= now - s.decaySec * 1000L }
        val windowMs = s.averageWindowSec * 1000L
        val order: Comparator<Sighting> = when (s.listSort) {
            ListSort.STRENGTH -> ThenByMacComparator(StrengthDescendingComparator(config, windowMs, now))
            ListSort.SIGNATURES_FIRST -> SignaturesThenByMacComparator(
                SignaturesThenByStrengthComparator(
                    SignaturesFirstComparator(), config, windowMs, now,
                ),
            )
            ListSort.NEWEST -> NewestThenByStrengthComparator(
                FirstSeenDescendingComparator(), config, windowMs, now,
            )
            ListSort.OLDEST -> OldestThenByLastSeenComparator(FirstSeenComparator())
            ListSort.NAME -> NameThenByLastSeenComparator(
                ListLineComparator(config, watchNames(config), config.fleets.associate { it.id to it.name }),
            )
            ListSort.ALERTS -> AlertTimeDescendingComparator(alerts)
                .then(StrengthDescendingComparator(config, windowMs, now))
        }
        return live.sortedWith(order)
    }

    private fun watchNames(config: PersistedConfig): Map<String, String> =
        config.watchlist.filter { it.fleetId == null && it.label.isNotBlank() }.associate { it.key to it.label }

    /** Opens [s] in detail. Null clears the selection. */
    fun select(s: Sighting?) {
        heldSelected.value = s
        _selectedKey.value = s?.key
    }

    /** Opens the radio with [key] in detail, as last heard. */
    fun select(key: String) {
        _selectedKey.value = key
    }

    /** Pauses the Live list where it is, or lets it follow the registry again. */
    fun toggleLiveDisplay() {
        _displayPaused.update { !it }
    }

    fun focusLiveList() {
        _focusLive.update { it + 1 }
    }

    /** Shows the live tour; [onReady] brings the Live tab up under it. */
    fun showLiveTour(onReady: () -> Unit) {
        _liveTour.value = true
        onReady()
    }

    fun dismissLiveTour() {
        _liveTour.value = false
    }

    /** Applies [transform] to the settings and saves them. */
    fun updateSettings(transform: (AppSettings) -> AppSettings) {
        viewModelScope.launch { app.config.update { it.copy(settings = transform(it.settings)) } }
    }

    fun setScanControlsExpanded(expanded: Boolean) = updateSettings { it.copy(scanControlsExpanded = expanded) }
    fun setViewMode(mode: ViewMode) = updateSettings { it.copy(viewMode = mode) }

    /** The strength order and its averaging window, seconds. */
    fun setStrengthSort(sort: StrengthSort, windowSec: Int) =
        updateSettings { it.copy(strengthSort = sort, averageWindowSec = windowSec) }

    fun setListSort(sort: ListSort) = updateSettings { it.copy(listSort = sort) }
    fun setDecaySec(sec: Int) = updateSettings { it.copy(decaySec = sec) }
    fun toggleRssiBar() = updateSettings { it.copy(showRssiBar = !it.showRssiBar) }
    fun toggleFleetName() = updateSettings { it.copy(showFleetName = !it.showFleetName) }
    fun toggleFrequency() = updateSettings { it.copy(showFrequency = !it.showFrequency) }
    fun toggleSeenTimes() = updateSettings { it.copy(showSeenTimes = !it.showSeenTimes) }
    fun setListTitleLine(line: ListLine) = updateSettings { it.copy(listTitleLine = line) }
    fun setListSubtitleLine(line: ListLine) = updateSettings { it.copy(listSubtitleLine = line) }

    /** The signature's name; the id itself when no signature has it. */
    fun fleetName(id: String): String = app.config.fleets.firstOrNull { it.id == id }?.name ?: id

    /** The signature's [com.selmerex.signal.domain.Palette] index: its place in the list. */
    fun fleetColor(id: String): Int = app.config.fleets.indexOfFirst { it.id == id }.coerceAtLeast(0)

    fun fleetKind(id: String): SignatureClass? = app.config.fleets.firstOrNull { it.id == id }?.kind
    fun fleetHasDecode(id: String): Boolean = app.config.fleets.firstOrNull { it.id == id }?.decode != null

    /** The bookmark label of the radio with [key]; null when it has none. */
    fun watchLabelFor(key: String): String? =
        app.config.watchlist.firstOrNull { it.key == key && it.fleetId == null }?.label?.ifBlank { null }

    /** The radio, or one of its signatures, is bookmarked to alert. */
    fun hasAttention(s: Sighting): Boolean =
        app.config.watchlist.any { it.alert && (it.key == s.key || it.fleetId in s.fleetIds) }

    fun hasObserverNote(s: Sighting): Boolean =
        app.config.watchlist.any { it.key == s.key && it.notes.isNotBlank() }

    fun toggleOutlineClass(id: String) = _openClasses.update { if (id in it) it - id else it + id }
    fun toggleOutlineSignature(key: String) = _openSignatures.update { if (key in it) it - key else it + key }

    /** Opens the outline class and signature rows that hold the radio with [key]. */
    fun revealOutlineFor(key: String) {
        val s = app.devices.devices.value.firstOrNull { it.key == key } ?: return
        val kinds = s.fleetIds.mapNotNull { fleetKind(it) }
        _openClasses.update { it + kinds.map { k -> "class:${k.name}" } }
        _openSignatures.update { open -> open + kinds.flatMap { k -> s.fleetIds.map { "class:${k.name}/$it" } } }
    }

    private companion object {
        const val PREFS = "signal_prefs"
        const val KEY_DISCLAIMER = "accepted_disclaimer"
    }

    // Filters, signatures and candidates

    /** Applies [transform] to the Live filter and saves it. */
    fun updateFilter(transform: (FilterState) -> FilterState) {
        viewModelScope.launch { app.config.update { it.copy(filter = transform(it.filter)) } }
    }

    fun applyPreset(preset: FilterPreset) = updateFilter { preset.filter }

    /** Saves the current filter as a new preset named [name]. */
    fun savePreset(name: String) {
        viewModelScope.launch {
            app.config.update { it.copy(presets = it.presets + FilterPreset("user-" + UUID.randomUUID(), name.trim(), it.filter)) }
        }
    }

    /** Removes [preset]; a built-in one is only hidden, so it does not come back at the next start. */
    fun deletePreset(preset: FilterPreset) {
        viewModelScope.launch {
            app.config.update { c ->
                c.copy(
                    presets = c.presets.filter { it.id != preset.id },
                    hiddenPresetIds = if (preset.isBuiltIn) c.hiddenPresetIds + preset.id else c.hiddenPresetIds,
                )
            }
        }
    }

    private val _signatureListSort = MutableStateFlow(SignatureListSort.NAME)
    val signatureListSort: StateFlow<SignatureListSort> = _signatureListSort.asStateFlow()

    fun setSignatureListSort(sort: SignatureListSort) {
        _signatureListSort.value = sort
    }

    /** The signature open in the editor on the Signatures tab; null shows the list. */
    val fleetDraft = MutableStateFlow<Fleet?>(null)

    fun beginNewFleet() {
        fleetDraft.value = Fleet(id = "user-" + UUID.randomUUID(), name = "")
    }

    fun beginEditFleet(fleet: Fleet) {
        fleetDraft.value = fleet
    }

    /** A new signature named and ruled as [candidate] suggests. */
    fun beginCreateFromCandidate(candidate: SignatureCandidate) {
        fleetDraft.value = Fleet(id = "user-" + UUID.randomUUID(), name = candidate.label, rules = listOf(candidate.rule))
    }

    fun cancelFleetEdit() {
        fleetDraft.value = null
    }

    /** Saves [fleet] in place of the one with its id, or as a new one, and closes the editor. */
    fun saveFleet(fleet: Fleet) {
        fleetDraft.value = null
        viewModelScope.launch {
            app.config.update { c ->
                val i = c.fleets.indexOfFirst { it.id == fleet.id }
                c.copy(fleets = if (i < 0) c.fleets + fleet else c.fleets.toMutableList().also { it[i] = fleet })
            }
        }
    }

    fun deleteFleet(fleetId: String) {
        fleetDraft.value = null
        viewModelScope.launch { app.config.update { c -> c.copy(fleets = c.fleets.filter { it.id != fleetId }) } }
    }

    /** Bookmarks a signature (beep when that family appears), or removes its bookmark. */
    fun toggleWatchFleet(fleetId: String) {
        viewModelScope.launch {
            app.config.update { c ->
                val has = c.watchlist.any { it.fleetId == fleetId }
                c.copy(
                    watchlist = if (has) c.watchlist.filter { it.fleetId != fleetId }
                    else c.watchlist + WatchTarget(key = fleetId, alert = true, fleetId = fleetId),
                )
            }
        }
    }

    private val _candidates = MutableStateFlow(CandidatesUi())
    val candidates: StateFlow<CandidatesUi> = _candidates.asStateFlow()

    /** Reads the log and lists the signature candidates in it, for the candidates screen. */
    fun startSignatureCandidates() {
        if (_candidates.value.running) return
        _candidates.value = CandidatesUi(running = true)
        viewModelScope.launch {
            _candidates.value = runCatching {
                val radios = withContext(Dispatchers.IO) {
                    app.logs.readRadios { read, total -> _candidates.update { it.copy(progress = read.toFloat() / total) } }
                }
                analyzeSignatureCandidates(radios)
            }.fold({ CandidatesUi(items = it, ran = true) }, { CandidatesUi(error = it.message ?: it.toString(), ran = true) })
        }
    }

    /** The log's radios for the detail screen's family hint, read again for each device opened. */
    val familyLog = MutableStateFlow(FamilyLogSnap())

    private val familyKey = heldSelected.map { it?.key }.distinctUntilChanged()

    /** The family hint of the device open in detail ([SignatureCandidates.assessFamily]). */
    val familyHint: StateFlow<SignatureFamilyHint?> =
        combine(familyKey, heldSelected, app.devices.devices, familyLog, app.config.config) { key, sel, devices, log, config ->
            FamilyHintLookup()(key, sel, devices, log, config)
        }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    init {
        viewModelScope.launch { familyKey.collect(LogFamilyCollector(viewModelScope, this@SignalViewModel)) }
    }

    private val _catalogStatus = MutableStateFlow<String?>(null)

    /** The last stock catalog download's outcome, for the Signatures tab. */
    val catalogStatus: StateFlow<String?> = _catalogStatus.asStateFlow()

    /** Downloads the stock catalog and lays it over the signatures; only with online lookups on. */
    fun overlayStockCatalog() {
        if (!app.config.settings.onlineLookup) return
        _catalogStatus.value = "Downloading the catalog…"
        viewModelScope.launch(Dispatchers.IO) {
            _catalogStatus.value = runCatching { app.config.overlayCatalog(fetchCatalogText()) }
                .fold({ "Catalog applied: ${app.config.fleets.size} signatures" }, { "Catalog failed: ${it.message}" })
        }
    }

    // Device detail, hunt and bookmarks

    private val watchlist get() = app.config.watchlist

    fun isWatched(key: String): Boolean = RadioBookmarks.isWatched(watchlist, key)

    /** Bookmarks [device] under its suggested label, or removes its bookmark. */
    fun toggleWatchDevice(device: Sighting) {
        val hint = RadioBookmarks.suggestLabel(device, device.fleetIds.map { fleetName(it) })
        viewModelScope.launch {
            app.config.update { it.copy(watchlist = RadioBookmarks.toggle(it.watchlist, device.key, hint)) }
        }
    }

    /** Why [device] needs attention, as (heading, text) lines for the report. */
    fun attentionFor(device: Sighting): List<Pair<String, String>> = buildList {
        if (device.key in RadioBookmarks.alertDeviceKeys(watchlist)) add("Alert" to "alerts when it shows up")
        val watchedFleets = RadioBookmarks.watchedFleetIds(watchlist)
        device.fleetIds.filter { it in watchedFleets }.forEach { add("Watched signature" to fleetName(it)) }
    }

    /** The user's notes on [device], as (heading, text) lines. */
    fun notesFor(device: Sighting): List<Pair<String, String>> =
        listOfNotNull(RadioBookmarks.notes(watchlist)[device.key]?.let { "Your notes" to it })

    /** The signatures [device] matched, each with its class, and the fields they decoded. */
    fun signatureNotesFor(device: Sighting): List<Pair<String, String>> =
        device.fleetIds.map { id ->
            val kind = app.config.fleets.firstOrNull { it.id == id }?.kind
            fleetName(id) to (kind?.label() ?: "Signature no longer saved")
        } + device.liveDecode.toList()

    /** The device report to share; masked in privacy mode. */
    fun deviceShareText(device: Sighting): String = deviceDetailShareText(
        device,
        device.fleetIds.map { fleetName(it) },
        attentionFor(device),
        notesFor(device),
        app.config.settings,
    )

    /** Shares [device]'s report as text, or as a prompt for an AI assistant; masked in privacy mode. */
    fun shareDeviceDetail(device: Sighting, ai: Boolean) =
        runExport(if (ai) "Device AI text ready to share." else "Device report ready to share.") {
            publishDeviceDetailStart(this, "Building device report…")
            val settings = app.config.settings
            val text = if (ai) {
                val places = withContext(Dispatchers.IO) { debriefPlaces(device.gpsTrail, settings) }
                deviceDetailAiExportText(
                    device, device.fleetIds.map { fleetName(it) }, settings, places, attentionFor(device), notesFor(device),
                )
            } else {
                deviceShareText(device)
            }
            startShare(textShareIntent(text, if (ai) "SELMEREX Signal device for AI" else "SELMEREX Signal device report"))
        }

    /** Saves [notes] on [device]'s bookmark, bookmarking it when needed. */
    fun saveRadioNotes(device: Sighting, notes: String) {
        viewModelScope.launch { storeRadioNotes(device, notes.trim()) }
    }

    /** A new signature seeded with [device]'s name, vendor prefix, maker id and services. */
    fun beginCreateFrom(device: Sighting) {
        val rules = buildList {
            if (device.name.isNotBlank()) add(MatchRule(RuleKind.NAME, device.name))
            if (!device.randomized && device.oui.isNotBlank()) add(MatchRule(RuleKind.OUI, device.oui))
            device.manufacturerId?.let { add(MatchRule(RuleKind.MANUFACTURER, "0x%04X".format(it))) }
            device.serviceUuids.forEach { add(MatchRule(RuleKind.SERVICE_UUID, it)) }
        }
        fleetDraft.value = Fleet(id = "user-" + UUID.randomUUID(), name = device.listTitle(), rules = rules)
    }

    /** Key of the hunted radio; null when no hunt runs. */
    val huntKey = MutableStateFlow<String?>(null)

    /** When the running hunt ends on its own (epoch ms); 0 when none runs. */
    val huntExpires = MutableStateFlow(0L)

    /** Cue alerts (beep or vibration) given during the hunt. */
    val huntAlerts = MutableStateFlow(0)

    /** The hunted radio's readings, oldest first, the last 120 ([HuntSampleCollector]). */
    val huntSamples = MutableStateFlow<List<RssiSample>>(emptyList())

    /** Loudest reading of the hunt. */
    val huntPeakRssi = MutableStateFlow(Int.MIN_VALUE)

    fun startHunt(device: Sighting) {
        huntSamples.value = emptyList()
        huntPeakRssi.value = Int.MIN_VALUE
        huntAlerts.value = 0
        huntExpires.value = System.currentTimeMillis() + HUNT_MS
        huntKey.value = device.key
    }

    fun stopHunt() {
        huntKey.value = null
        huntExpires.value = 0L
    }

    fun countHuntAlert() {
        huntAlerts.value += 1
    }

    /** Ticks each second while a hunt runs, so the cue goes stale without new readings. */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val huntClock = huntKey.flatMapLatest { key ->
        if (key == null) flowOf(0L) else flow {
            while (true) {
                val now = System.currentTimeMillis()
                if (now > huntExpires.value) stopHunt()
                emit(now)
                delay(1_000)
            }
        }
    }

    /** The hunt screen's state. */
    val hunt: StateFlow<HuntUi> =
        combine(huntKey, huntExpires, huntAlerts, huntSamples, HuntPack::pack)
            .combine(app.devices.devices) { inputs, devices -> inputs to devices }
            .combine(huntClock) { (inputs, devices), _ -> HuntUiFactory.build(inputs, devices, System.currentTimeMillis()) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), HuntUi())

    init {
        viewModelScope.launch {
            combine(app.devices.devices, huntKey) { list, key -> SightingByKeyLookup()(list, key) }
                .collect(HuntSampleCollector(this@SignalViewModel))
        }
    }

    // Reports and exports
    /** Format and radios of the log export; the Reports tab sets them, the export reads them once. */
    internal val _logExportKind = MutableStateFlow(LogExportKind.LOG_CSV)
    internal val _logExportRadios = MutableStateFlow(LogExportRadios.ALL)

    /** Format of the sit export. */
    internal val _sitExportKind = MutableStateFlow(LogExportKind.LOG_CSV)

    private val _export = MutableStateFlow(ExportUi())

    /** The export running now, or the notice the last one ended with. */
    val export: StateFlow<ExportUi> = _export.asStateFlow()

    /** The open sit's summary, in [sitDir] beside the saved sit files. */
    private val OPEN_SIT = "open.json"

    private val _sit = MutableStateFlow(loadSits())

    /** The open sit, the saved ones and the path of the one the Reports tab shows. */
    val sit: StateFlow<SitUi> = _sit.asStateFlow()

    /** Saved sit files by id, read once each. */
    private val sitFiles = java.util.concurrent.ConcurrentHashMap<String, SitFile>()

    private val sitJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private val sitDir: File get() = File(app.filesDir, "sits")


    /** Share files; the FileProvider serves the cache directory. */
    private val exportDir: File get() = File(app.cacheDir, "exports").apply { mkdirs() }

    init {
        viewModelScope.launch {
            // Every change of the sits or the registry redraws the path of the sit shown.
            combine(_sit, app.devices.devices) { s, _ -> s }.collect(SitUiCollector(this@SignalViewModel))
        }
    }

    fun setLogExportKind(kind: LogExportKind) { _logExportKind.value = kind }
    fun setLogExportRadios(radios: LogExportRadios) { _logExportRadios.value = radios }
    fun setSitExportKind(kind: LogExportKind) { _sitExportKind.value = kind }

    /** MIME type of the log export in the chosen format. */
    fun exportMime(): String = _logExportKind.value.mime

    fun exportSubject(kind: LogExportKind): String = "SELMEREX Signal log (${kind.label})"

    suspend fun publishExport(fraction: Float, message: String) {
        _export.value = ExportUi(active = true, fraction = fraction.coerceIn(0f, 1f), message = message)
    }

    /** Progress of a log copy: [done] of [total] characters, e.g. 512 of 1024 KiB gives 50%. */
    suspend fun reportCopy(done: Long, total: Long) =
        publishExport(done.toFloat() / total.coerceAtLeast(1L), "Copying log · ${done / 1024} KB of ${total / 1024} KB")

    /** Dismisses the notice of the last export. */
    fun consumeExportNotice() = _export.update { it.copy(notice = null) }

    /** The log export file name the save dialog offers, e.g. "selmerex-signal-log-20240501-0930.gpx". */
    fun suggestedExportName(): String = "selmerex-signal-log-${stamp()}.${_logExportKind.value.ext}"

    fun suggestedSitExportName(): String {
        val label = runCatching { sitExportWindow().label }.getOrDefault("sit")
        return "selmerex-signal-sit-${fileSafe(label)}.${_sitExportKind.value.ext}"
    }

    /** Writes the log export to the document the user picked; null (dialog cancelled) does nothing. */
    fun saveExportTo(uri: Uri?) {
        if (uri != null) runExport("Log export saved.") { saveToUri(uri) }
    }

    /** Shares the log export through the share sheet. */
    fun shareExport() = runExport("Log export ready to share.") { startShare(exportShareIntent()) }

    /** Deletes the scan log (Reports → Log → Reset / clear log). */
    fun clearLog() = runExport("Log cleared.") { withContext(Dispatchers.IO) { app.logs.clearStore() } }

    /**
     * The log as a map export in [kind] (GPX, KML or WiGLE): the log is read back into radios
     * (5–45% of the bar), then rendered (50–95%).
     */
    suspend fun mapExportText(kind: LogExportKind, radios: LogExportRadios): String = withContext(Dispatchers.IO) {
        val pins = app.logs.readRadios { read, size -> reportLogRead(read, size) }.filter { radios.includes(it.kind) }
        renderMapExport(requireNotNull(kind.geo) { "${kind.label} is not a map format" }, pins, exportInfo(), kind)
    }

    /** Writes the map export to a share file (with a copy in the external files directory). */
    suspend fun writeMapExport(kind: LogExportKind, radios: LogExportRadios): File {
        val text = mapExportText(kind, radios)
        val file = File(exportDir, "selmerex-signal-log-${stamp()}.${kind.ext}")
        withContext(Dispatchers.IO) { writeMapExport(app, file, text) }
        return file
    }

    fun saveSitExportTo(uri: Uri?) {
        if (uri != null) runExport("Sit export saved.") { startSitSaveToUri(uri) }
    }

    fun shareSitExport() = runExport("Sit export ready to share.") { startShare(sitExportIntent()) }

    /** The radios and path a sit export covers, with the sit's name as [label]. */
    class SitExportWindow(val devices: List<Sighting>, val path: List<GpsSample>, val label: String)

    /** The first picked sit, else the open one, else the newest saved one. */
    private fun sitExportWindow(): SitExportWindow {
        val s = _sit.value
        val open = s.open
        val id = s.picked.firstOrNull() ?: open?.id ?: s.saved.firstOrNull()?.id
            ?: error("No sit yet. Start a sit, then export it.")
        if (open != null && id == open.id) {
            val now = System.currentTimeMillis()
            val devices = sitDevices(open.startAt, now)
            return SitExportWindow(devices, operatorPath(devices, open.startAt, now), open.name)
        }
        val file = sitFile(id)
        return SitExportWindow(file.radios.map { it.toSighting() }, file.operatorPath, file.summary.name)
    }

    /** The sit export in [kind]: the sit's rows as CSV or JSON lines, or its map as GPX, KML or WiGLE. */
    suspend fun sitExportText(kind: LogExportKind): String {
        val win = sitExportWindow()
        val watchlist = app.config.watchlist
        val labels = RadioBookmarks.labels(watchlist)
        val notes = RadioBookmarks.notes(watchlist)
        val radios = _logExportRadios.value
        val geo = kind.geo ?: return withContext(Dispatchers.Default) {
            sitExportBody(kind, win, radios, labels, notes, RadioBookmarks.alertDeviceKeys(watchlist), app.config.fleets)
        }
        val kept = win.devices.filter { radios.includes(it.kind) }
        // The map formats name pins by MAC.
        fun byMac(m: Map<String, String>) = kept.mapNotNull { d -> m[d.key]?.let { d.mac to it } }.toMap()
        return withContext(Dispatchers.Default) {
            renderSitExport(win, geo, kept.map { toLogRadio(it) }, exportInfo(), byMac(labels), byMac(notes), this@SignalViewModel, kind)
        }
    }

    /** Writes the sit export to a share file; returns it with the sit's name. */
    suspend fun writeSitExport(kind: LogExportKind): Pair<File, String> {
        val label = sitExportWindow().label
        val text = sitExportText(kind)
        val file = File(exportDir, "selmerex-signal-sit-${fileSafe(label)}.${kind.ext}")
        withContext(Dispatchers.IO) { writeSitExport(app, file, text) }
        return file to label
    }

    /** Starts a sit now; the open one, if any, is closed first. */
    fun openSit() {
        if (_sit.value.open != null) closeSit()
        val now = System.currentTimeMillis()
        val open = SitSummary("sit-$now", "Sit " + SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(now)), now)
        sitDir.mkdirs()
        File(sitDir, OPEN_SIT).writeText(sitJson.encodeToString(SitSummary.serializer(), open))
        _sit.update { it.copy(open = open) }
    }

    /** Ends the open sit and saves what it heard, with the operator path, as a sit file. */
    fun closeSit() {
        val open = _sit.value.open ?: return
        val now = System.currentTimeMillis()
        val devices = sitDevices(open.startAt, now)
        val path = operatorPath(devices, open.startAt, now)
        val file = SitFile(
            summary = open.copy(
                endAt = now,
                wifi = devices.count { it.kind == RadioKind.WIFI },
                ble = devices.count { it.kind == RadioKind.BLE },
                signatures = devices.count { it.fleetIds.isNotEmpty() },
                pathM = Geo.pathLengthM(path),
            ),
            radios = devices.map { SitRadio.of(it, open.startAt, now) },
            operatorPath = path,
        )
        saveSitFile(file)
        File(sitDir, OPEN_SIT).delete()
        _sit.update { it.copy(open = null, saved = listOf(file.summary) + it.saved) }
    }

    fun renameSit(id: String, name: String) {
        val clean = name.trim().ifEmpty { return }
        val open = _sit.value.open
        if (open != null && open.id == id) {
            val renamed = open.copy(name = clean)
            File(sitDir, OPEN_SIT).writeText(sitJson.encodeToString(SitSummary.serializer(), renamed))
            _sit.update { it.copy(open = renamed) }
            return
        }
        val file = sitFile(id)
        saveSitFile(file.copy(summary = file.summary.copy(name = clean)))
        _sit.update { s -> s.copy(saved = s.saved.map { if (it.id == id) it.copy(name = clean) else it }) }
    }

    /** Picks or unpicks a saved sit for export and compare; the two latest picks are kept. */
    fun pickSit(id: String) = _sit.update { s ->
        s.copy(picked = if (id in s.picked) s.picked - id else (s.picked + id).takeLast(2))
    }

    /** Redraws the path of the sit shown: the open one as heard so far, else the first picked or newest saved. */
    fun refreshSitPath() {
        val s = _sit.value
        val open = s.open
        val labels = RadioBookmarks.labels(app.config.watchlist)
        val alerts = RadioBookmarks.alertDeviceKeys(app.config.watchlist)
        val (devices, path) = if (open != null && s.picked.isEmpty()) {
            val now = System.currentTimeMillis()
            val d = sitDevices(open.startAt, now)
            d to operatorPath(d, open.startAt, now)
        } else {
            val id = s.picked.firstOrNull() ?: s.saved.firstOrNull()?.id
            val file = id?.let { runCatching { sitFile(it) }.getOrNull() }
            (file?.radios?.map { it.toSighting() } ?: emptyList()) to (file?.operatorPath ?: emptyList())
        }
        // Dot labels fall back to the MAC, so privacy mode masks them like every other screen.
        val dots = SitPathPlot.dotsFrom(devices, labels, alerts).map {
            it.copy(label = MacUtil.redactMacsIn(it.label, devices.map { d -> d.mac }, app.config.settings.demoMode))
        }
        _sit.update { it.copy(path = path, dots = dots) }
    }

    /** Opens the path radio [key] in detail; false when the registry no longer holds it. */
    fun openPathRadio(key: String): Boolean {
        if (app.devices.devices.value.none { it.key == key }) return false
        select(key)
        return true
    }

    /** Writes the field debrief PDF of the picked sit, the open one or the whole session, and shares it. */
    fun writeFieldDebrief() = runExport("Field debrief PDF ready to share.") {
        val (devices, path, window) = debriefInputs()
        val settings = app.config.settings
        val now = System.currentTimeMillis()
        val places = withContext(Dispatchers.IO) { debriefPlaces(path, settings) }
        FieldDebriefStartProgress(this, "Building debrief…")()
        val doc = FieldDebriefDocBuilder(devices, app.config.fleets, settings, path, now, places, window, this)(viewModelScope)
        publishExport(0.3f, "Loading map tiles…")
        val (pathTiles, placeTiles) = mapTiles(doc, settings)
        val file = File(exportDir, "selmerex-signal-debrief-${stamp()}.pdf")
        withContext(Dispatchers.IO) { writeFieldDebriefPdf(doc, file, pathTiles, placeTiles) }
        startShare(fileShareIntent(file, "application/pdf", "SELMEREX Signal field debrief"))
    }

    /** Shares the debrief as a prompt for an AI assistant (masked in privacy mode). */
    fun shareAiDebrief() = runExport("AI debrief text ready to share.") {
        publishAiStart(this, "Building AI text…")
        val (devices, path, window) = debriefInputs()
        val settings = app.config.settings
        val places = withContext(Dispatchers.IO) { debriefPlaces(path, settings) }
        val text = withContext(Dispatchers.Default) {
            buildAiText(devices, app.config.fleets, settings, System.currentTimeMillis(), path, places, window, this@SignalViewModel)
        }
        startShare(textShareIntent(text, "SELMEREX Signal debrief for AI"))
    }

    /** Compares the two picked sits as a PDF and shares it. */
    fun compareSits() = runExport("Sit compare PDF ready to share.") {
        val (a, b) = comparedSides()
        val doc = SitDiff.document(a, b).withDemoMacs((a.radios + b.radios).map { it.mac }, app.config.settings.demoMode)
        publishExport(0.2f, "Loading map tiles…")
        val (pathTiles, placeTiles) = mapTiles(doc, app.config.settings)
        val file = File(exportDir, "selmerex-signal-sit-compare-${stamp()}.pdf")
        withContext(Dispatchers.IO) { writeSitComparePdf(doc, file, pathTiles, placeTiles) }
        startShare(fileShareIntent(file, "application/pdf", "SELMEREX Signal sit compare"))
    }

    /** The map tiles under [doc]'s path and under each place; fetched only with online lookups on outside privacy mode. */
    internal suspend fun mapTiles(doc: DebriefDoc, settings: AppSettings): Pair<List<PathTiles.Tile>, List<List<PathTiles.Tile>>> {
        val tiles = PathTiles(PathTiles.urlTemplate(app))
        val online = settings.onlineLookup && !settings.demoMode
        return withContext(Dispatchers.IO) {
            tiles.fetch(SitPathPlot.Frame.of(doc.path, doc.dots), online) to
                doc.places.map { tiles.fetch(SitPathPlot.Frame.of(it.samples), online) }
        }
    }

    /** Shares the compare of the two picked sits as a prompt for an AI assistant. */
    fun shareSitCompareAi() = runExport("Sit compare text ready to share.") {
        val (a, b) = comparedSides()
        startShare(textShareIntent(sitCompareAiText(a, b), "SELMEREX Signal sit compare for AI"))
    }

    private fun comparedSides(): Pair<SitDiff.Side, SitDiff.Side> {
        val picked = _sit.value.picked
        check(picked.size == 2) { "Pick two saved sits to compare." }
        return SitDiff.Side.of(sitFile(picked[0])) to SitDiff.Side.of(sitFile(picked[1]))
    }

    /** Radios, operator path and window of the debrief: the picked sit, the open one, or the session so far. */
    private fun debriefInputs(): Triple<List<Sighting>, List<GpsSample>, DebriefWindow> {
        val s = _sit.value
        val now = System.currentTimeMillis()
        s.picked.firstOrNull()?.let { id ->
            val file = sitFile(id)
            val window = DebriefWindow(file.summary.startAt, file.summary.endAt ?: now, file.summary.name)
            return Triple(file.radios.map { it.toSighting() }, file.operatorPath, window)
        }
        val open = s.open
        val from = open?.startAt ?: (app.devices.devices.value.minOfOrNull { it.firstSeen } ?: now)
        val devices = sitDevices(from, now)
        return Triple(devices, operatorPath(devices, from, now), DebriefWindow(from, now, open?.name))
    }

    /** Street or city names for the stays of [path], when online lookup is on and privacy mode off. */
    @Suppress("DEPRECATION")
    private fun debriefPlaces(path: List<GpsSample>, settings: AppSettings): DebriefPlaces {
        if (!settings.onlineLookup || settings.demoMode || !Geocoder.isPresent()) return DebriefPlaces()
        val geocoder = Geocoder(app, Locale.getDefault())
        val names = DebriefPlaces.stays(path).map { DebriefPlaces.centre(it) }.mapNotNull { c ->
            val a = runCatching { geocoder.getFromLocation(c.lat, c.lon, 1) }.getOrNull()?.firstOrNull() ?: return@mapNotNull null
            val name = listOfNotNull(a.thoroughfare, a.locality).joinToString(", ").ifEmpty { return@mapNotNull null }
            Geo.cellKey(c.lat, c.lon) to name
        }
        return DebriefPlaces(names.toMap())
    }

    /** The radios of the registry heard between [from] and [to]. */
    private fun sitDevices(from: Long, to: Long): List<Sighting> =
        app.devices.devices.value.filter { it.lastSeen >= from && it.firstSeen <= to }

    /** The operator's fixes between [from] and [to]: every located hear of [devices], once per time. */
    private fun operatorPath(devices: List<Sighting>, from: Long, to: Long): List<GpsSample> =
        devices.flatMap { it.gpsTrail }.filter { it.at in from..to }.distinctBy { it.at }.sortedBy { it.at }
            .map { GpsSample(it.at, it.lat, it.lon) }

    private fun toLogRadio(s: Sighting): LogRadio {
        val fix = SitPathPlot.loudestFix(s.gpsTrail)
        return LogRadio(
            s.mac, s.kind, s.name, s.vendor, s.firstSeen, s.lastSeen, s.rssiHistory.size,
            fix?.rssi?.takeIf { it != 0 } ?: s.rssiMax, fix?.lat, fix?.lon, s.manufacturerId, s.serviceUuids, s.channel,
        )
    }

    private fun sitFile(id: String): SitFile = sitFiles.getOrPut(id) {
        sitJson.decodeFromString(SitFile.serializer(), File(sitDir, "$id.json").readText())
    }

    private fun saveSitFile(file: SitFile) {
        sitDir.mkdirs()
        File(sitDir, "${file.summary.id}.json").writeText(sitJson.encodeToString(SitFile.serializer(), file))
        sitFiles[file.summary.id] = file
    }

    /** The open sit and the saved ones (newest first) as left on disk. */
    private fun loadSits(): SitUi {
        val dir = File(app.filesDir, "sits")
        val json = Json { ignoreUnknownKeys = true }
        val open = File(dir, OPEN_SIT).takeIf { it.exists() }
            ?.let { f -> runCatching { json.decodeFromString(SitSummary.serializer(), f.readText()) }.getOrNull() }
        val saved = dir.listFiles { f -> f.name.endsWith(".json") && f.name != OPEN_SIT }.orEmpty()
            .mapNotNull { f -> runCatching { json.decodeFromString(SitFile.serializer(), f.readText()).summary }.getOrNull() }
            .sortedByDescending { it.startAt }
        return SitUi(open = open, saved = saved)
    }

    /** Runs one export at a time; it ends with [done] as its notice, or the error's message. */
    private fun runExport(done: String, work: suspend () -> Unit) {
        if (_export.value.active) return
        _export.value = ExportUi(active = true, message = "Starting…")
        viewModelScope.launch {
            val notice = try {
                work()
                done
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                e.message ?: "Export failed."
            }
            _export.value = ExportUi(notice = notice)
        }
    }

    private fun fileShareIntent(file: File, mime: String, subject: String): Intent {
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.files", file)
        return Intent(Intent.ACTION_SEND).apply {
            type = mime
            clipData = ClipData.newRawUri(file.name, uri)
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, subject)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    private fun textShareIntent(text: String, subject: String) = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, text)
        putExtra(Intent.EXTRA_SUBJECT, subject)
    }

    /** Opens the share sheet for [intent] from the app context. */
    private fun startShare(intent: Intent) {
        app.startActivity(Intent.createChooser(intent, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** Phone model and Android version, for the export headers. */
    private fun exportInfo(): String = "${Build.MANUFACTURER} ${Build.MODEL} · Android ${Build.VERSION.RELEASE}"

    private fun stamp(): String = SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date())

    private fun fileSafe(s: String): String = s.replace(Regex("[^A-Za-z0-9._-]+"), "-").trim('-').ifEmpty { "sit" }

    // Settings, packs and TAK feed
    /** Size of the scan log on disk, bytes. */
    fun logBytes(): Long = app.logs.logParts().sumOf { it.length() }

    private val _packNote = MutableStateFlow<String?>(null)

    /** What the last pack save or import did (or why it was refused), shown under the pack buttons. */
    val packNote: StateFlow<String?> = _packNote.asStateFlow()

    /** The settings pack: the user's settings as JSON, for a backup or another phone. */
    fun settingsPackJson(): String = packJson.encodeToString(SettingsPack.serializer(), SettingsPack(app.config.settings))

    /** The signature pack: every signature as JSON. */
    fun signaturePackJson(): String = packJson.encodeToString(SignaturePack.serializer(), SignaturePack(app.config.fleets))

    fun saveSettingsToUri(uri: Uri) = packJob(settingsRefused) { writeSettingsJson(uri, settingsJson(this)); "Settings pack saved." }

    fun saveSignaturesToUri(uri: Uri) = packJob(signaturesRefused) { writeSignaturesJson(this, uri, signaturesJson(this)); "Signature pack saved." }

    /** Applies the settings pack at [uri]; a file that is not one is refused and nothing changes. */
    fun importSettingsPack(uri: Uri) = packJob(settingsRefused) {
        val pack = packJson.decodeFromString(SettingsPack.serializer(), SettingsTextReader(this, uri).read())
        // The paywall flag is this phone's own state, never taken from a file.
        app.config.update { it.copy(settings = pack.settings.copy(purchasePaywallPending = it.settings.purchasePaywallPending)) }
        "Settings pack imported."
    }

    /** Merges the signature pack at [uri] into the user's signatures; a file that is not one is refused. */
    fun importSignaturePack(uri: Uri) = packJob(signaturesRefused) {
        val pack = packJson.decodeFromString(SignaturePack.serializer(), SignaturesTextReader(this, uri).read())
        app.config.importFleets(pack.fleets)
        "${pack.fleets.size} signatures imported."
    }

    suspend fun settingsShareIntent(): Intent {
        val file = File(app.cacheDir, "selmerex-settings.json")
        withContext(Dispatchers.IO) { writeSettingsShare(file, settingsShareJson()) }
        return packShareIntent(file, "SELMEREX Signal settings")
    }

    suspend fun signatureShareIntent(): Intent {
        val file = File(app.cacheDir, "selmerex-signatures.json")
        withContext(Dispatchers.IO) { writeSignatureShare(file, signatureShareJson()) }
        return packShareIntent(file, "SELMEREX Signal signatures")
    }

    private fun packShareIntent(file: File, subject: String): Intent {
        val uri = FileProvider.getUriForFile(app, app.packageName + ".files", file)
        return Intent(Intent.ACTION_SEND).apply {
            type = "application/json"
            clipData = ClipData.newRawUri("pack", uri)
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, subject)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    /** Runs a pack save or import off the main thread; a file that does not decode gets [refused]. */
    private fun packJob(refused: String, work: suspend () -> String) = viewModelScope.launch {
        _packNote.value = try {
            withContext(Dispatchers.IO) { work() }
        } catch (e: CancellationException) {
            throw e
        } catch (e: IllegalArgumentException) {
            // Also every decode failure (SerializationException).
            refused
        } catch (e: Exception) {
            e.message ?: refused
        }
    }

    private val packJson = Json { ignoreUnknownKeys = true; encodeDefaults = true; prettyPrint = true }

    private val settingsRefused = "That file is not a SELMEREX Signal settings pack."
    private val signaturesRefused = "That file is not a SELMEREX Signal signature pack."

    @Serializable
    private data class SettingsPack(val settings: AppSettings)

    @Serializable
    private data class SignaturePack(val fleets: List<Fleet>)

    // Arrivals and follow session

    /** Saves every radio heard now as known, so none counts as an arrival. */
    fun markArrivalsSeen() {
        val heard = app.devices.devices.value.map { it.key }
        viewModelScope.launch { app.config.update { it.copy(arrivalKnownKeys = it.arrivalKnownKeys + heard) } }
    }

    /** Forgets the known radios: every radio heard counts as an arrival again. */
    fun resetArrivalsSeen() {
        viewModelScope.launch { app.config.update { it.copy(arrivalKnownKeys = emptySet()) } }
    }

    /** Restarts Protection's co-travel tracking. */
    fun resetFollowSession() = app.pro.resetFollowSession()
}

/** One beep request: [seq] counts beeps, [key] is the radio that caused it. */
data class BeepSnap(val seq: Long = 0, val key: String = "")

/** The per-user marks [SignalViewModel.liveUi] adds to the registry's list. */
private data class LiveMarks(
    val selected: Sighting?,
    val flashKeys: Set<String>,
    val alertedKeys: Set<String>,
    val openClasses: Set<String>,
    val openSignatures: Set<String>,
)

/** A hunt ends on its own after this long. */
private const val HUNT_MS = 30 * 60_000L
