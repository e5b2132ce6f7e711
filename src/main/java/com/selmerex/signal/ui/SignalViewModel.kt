package com.selmerex.signal.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.selmerex.signal.SignalApp
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import androidx.lifecycle.viewModelScope
import com.selmerex.signal.domain.Fleet
import com.selmerex.signal.domain.MatchRule
import com.selmerex.signal.domain.RadioBookmarks
import com.selmerex.signal.domain.RssiSample
import com.selmerex.signal.domain.RuleKind
import com.selmerex.signal.domain.Sighting
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.util.UUID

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

    private companion object {
        const val PREFS = "signal_prefs"
        const val KEY_DISCLAIMER = "accepted_disclaimer"
    }

    // Device detail, hunt and bookmarks

    /** Key of the radio open in detail; null when none is. */
    val selectedKey = MutableStateFlow<String?>(null)

    /**
     * The radio open in detail, kept while it drops out of the list ([SelectedSightingCollector]);
     * it feeds [SignalUi.selected].
     */
    val heldSelected = MutableStateFlow<Sighting?>(null)

    /** Opens [s] in detail; null closes detail. (Also wanted by the shell: one definition on merge.) */
    fun select(s: Sighting?) {
        heldSelected.value = s
        selectedKey.value = s?.key
    }

    /** Opens the radio [key] in detail, e.g. from a bookmark; empty when it is not heard now. */
    fun select(key: String) {
        heldSelected.value = app.devices.devices.value.firstOrNull { it.key == key }
        selectedKey.value = key
    }

    private val watchlist get() = app.config.watchlist

    fun isWatched(key: String): Boolean = RadioBookmarks.isWatched(watchlist, key)

    /** The user's label for the radio [key]; null when it has none. */
    fun watchLabelFor(key: String): String? = RadioBookmarks.labels(watchlist)[key]

    /** Bookmarks [device] under its suggested label, or removes its bookmark. */
    fun toggleWatchDevice(device: Sighting) {
        val hint = RadioBookmarks.suggestLabel(device, device.fleetIds.map { fleetName(it) })
        viewModelScope.launch {
            app.config.update { it.copy(watchlist = RadioBookmarks.toggle(it.watchlist, device.key, hint)) }
        }
    }

    /** True when [device] alerts on sight or matches a bookmarked signature. */
    fun hasAttention(device: Sighting): Boolean =
        device.key in RadioBookmarks.alertDeviceKeys(watchlist) ||
            device.fleetIds.any { it in RadioBookmarks.watchedFleetIds(watchlist) }

    /** True when the user wrote notes on [device]. */
    fun hasObserverNote(device: Sighting): Boolean = RadioBookmarks.notes(watchlist).containsKey(device.key)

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

    /** The signature's name; an unknown id shows as itself. (Same as the signatures block's; one on merge.) */
    fun fleetName(fleetId: String): String = app.config.fleets.firstOrNull { it.id == fleetId }?.name ?: fleetId

    /** The signature open in the editor. (Declared by the signatures block too; one on merge.) */
    val fleetDraft = MutableStateFlow<Fleet?>(null)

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
            combine(selectedKey, app.devices.devices) { key, list -> SelectedSightingLookup()(key, list) }
                .collect(SelectedSightingCollector(this@SignalViewModel))
        }
        viewModelScope.launch {
            combine(app.devices.devices, huntKey) { list, key -> SightingByKeyLookup()(list, key) }
                .collect(HuntSampleCollector(this@SignalViewModel))
        }
    }
}

/** A hunt ends on its own after this long. */
private const val HUNT_MS = 30 * 60_000L
