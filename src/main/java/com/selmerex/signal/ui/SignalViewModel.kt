package com.selmerex.signal.ui

import android.app.Application
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.selmerex.signal.SignalApp
import com.selmerex.signal.data.importFleets
import com.selmerex.signal.domain.AppSettings
import com.selmerex.signal.domain.FilterLogic
import com.selmerex.signal.domain.FilterState
import com.selmerex.signal.domain.Fleet
import com.selmerex.signal.domain.ListLine
import com.selmerex.signal.domain.ListSort
import com.selmerex.signal.domain.PersistedConfig
import com.selmerex.signal.domain.Rssi
import com.selmerex.signal.domain.Sighting
import com.selmerex.signal.domain.SignatureClass
import com.selmerex.signal.domain.StrengthSort
import com.selmerex.signal.domain.ViewMode
import kotlinx.coroutines.CancellationException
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
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File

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
            takStatus = takStatus,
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
        val fleets = config.fleets.associateBy { it.id }
        val shown = list.filter { passesFilter(it, config.filter, fleets) }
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

    /**
     * The saved filter: the RSSI floor always applies; the class, include and exclude conditions
     * that are on all hold ([FilterLogic.AND]) or any one does ([FilterLogic.OR]).
     */
    private fun passesFilter(s: Sighting, f: FilterState, fleets: Map<String, Fleet>): Boolean {
        if (Rssi.measured(s.rssi) && s.rssi < f.rssiMin) return false
        val kinds = s.fleetIds.mapNotNull { fleets[it]?.kind }
        val checks = listOfNotNull(
            if (!f.useClassFilter) null
            else if (f.excludeClasses) kinds.none { it in f.classes } else kinds.any { it in f.classes },
            if (f.includeSignatures) s.fleetIds.any { it in f.includeFleetIds } else null,
            if (f.excludeSignatures) s.fleetIds.none { it in f.fleetIds } else null,
        )
        if (checks.isEmpty()) return true
        return if (f.logic == FilterLogic.AND) checks.all { it } else checks.any { it }
    }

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

    // Settings, packs and TAK feed
    private val _packNote = MutableStateFlow<String?>(null)

    /** What the last pack save or import did (or why it was refused), shown under the pack buttons. */
    val packNote: StateFlow<String?> = _packNote.asStateFlow()

    /** The settings pack: the user's settings as JSON, for a backup or another phone. */
    fun settingsPackJson(): String = packJson.encodeToString(SettingsPack.serializer(), SettingsPack(app.config.settings))

    /** The signature pack: every signature as JSON. */
    fun signaturePackJson(): String = packJson.encodeToString(SignaturePack.serializer(), SignaturePack(app.config.fleets))

    fun saveSettingsToUri(uri: Uri) = packJob(settingsRefused) { saveSettingsToUri111(uri, saveSettingsJson(this)); "Settings pack saved." }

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
