package com.selmerex.signal.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selmerex.signal.SignalApp
import com.selmerex.signal.domain.AppSettings
import com.selmerex.signal.domain.FilterPreset
import com.selmerex.signal.domain.FilterState
import com.selmerex.signal.domain.Fleet
import com.selmerex.signal.domain.ListLine
import com.selmerex.signal.domain.ListSort
import com.selmerex.signal.domain.PersistedConfig
import com.selmerex.signal.domain.Sighting
import com.selmerex.signal.domain.SignatureCandidate
import com.selmerex.signal.domain.SignatureClass
import com.selmerex.signal.domain.SignatureListSort
import com.selmerex.signal.domain.StrengthSort
import com.selmerex.signal.domain.ViewMode
import com.selmerex.signal.domain.WatchTarget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.UUID
import com.selmerex.signal.domain.MatchRule
import com.selmerex.signal.domain.RadioBookmarks
import com.selmerex.signal.domain.RssiSample
import com.selmerex.signal.domain.RuleKind
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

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
    ) { (triple, pair), marks, (features, latestAlert) ->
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
            return shown.sortedWith(SignalViewModelLiveUi5InvokeSuspendThenBy1<Sighting>(SignalViewModelLiveUi5InvokeSuspendCompareByDescending2<Sighting>()))
        }
        val live = shown.filter { !it.gone && it.lastSeen >= now - s.decaySec * 1000L }
        val windowMs = s.averageWindowSec * 1000L
        val order: Comparator<Sighting> = when (s.listSort) {
            ListSort.STRENGTH -> SignalViewModelLiveUi5InvokeSuspendThenBy1<Sighting>(StrengthDescendingComparator(config, windowMs, now))
            ListSort.SIGNATURES_FIRST -> SignalViewModelLiveUi5InvokeSuspendThenBy2<Sighting>(
                SignalViewModelLiveUi5InvokeSuspendThenByDescending1<Sighting>(
                    SignalViewModelLiveUi5InvokeSuspendCompareByDescending5<Sighting>(), config, windowMs, now,
                ),
            )
            ListSort.NEWEST -> SignalViewModelLiveUi5InvokeSuspendThenByDescending4<Sighting>(
                SignalViewModelLiveUi5InvokeSuspendCompareByDescending4<Sighting>(), config, windowMs, now,
            )
            ListSort.OLDEST -> SignalViewModelLiveUi5InvokeSuspendThenByDescending2<Sighting>(FirstSeenComparator())
            ListSort.NAME -> SignalViewModelLiveUi5InvokeSuspendThenByDescending3<Sighting>(
                ListLineComparator(config, watchNames(config), config.fleets.associate { it.id to it.name }),
            )
            ListSort.ALERTS -> SignalViewModelLiveUi5InvokeSuspendCompareByDescending3<Sighting>(alerts)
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

    /** Saves [notes] on [device]'s bookmark, bookmarking it when needed. */
    fun saveRadioNotes(device: Sighting, notes: String) {
        viewModelScope.launch { saveRadioNotes1(device, notes.trim()) }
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
            .combine(app.devices.devices) { os, devices -> os to devices }
            .combine(huntClock) { (os, devices), _ -> HuntUiFactory.build(os, devices, System.currentTimeMillis()) }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), HuntUi())

    init {
        viewModelScope.launch {
            combine(app.devices.devices, huntKey) { list, key -> SightingByKeyLookup()(list, key) }
                .collect(HuntSampleCollector(this@SignalViewModel))
        }
    }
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
