package com.selmerex.signal.ui

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.selmerex.signal.SignalApp
import androidx.lifecycle.viewModelScope
import com.selmerex.signal.domain.AppSettings
import com.selmerex.signal.domain.FilterPreset
import com.selmerex.signal.domain.FilterState
import com.selmerex.signal.domain.Fleet
import com.selmerex.signal.domain.SignatureCandidate
import com.selmerex.signal.domain.SignatureClass
import com.selmerex.signal.domain.SignatureListSort
import com.selmerex.signal.domain.WatchTarget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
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

    // Filters, signatures and candidates

    /** Applies [transform] to the Live filter and saves it. */
    fun updateFilter(transform: (FilterState) -> FilterState) {
        viewModelScope.launch { app.config.update { it.copy(filter = transform(it.filter)) } }
    }

    /** Applies [transform] to the settings and saves them. */
    fun updateSettings(transform: (AppSettings) -> AppSettings) {
        viewModelScope.launch { app.config.update { it.copy(settings = transform(it.settings)) } }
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

    private fun fleet(fleetId: String): Fleet? = app.config.fleets.firstOrNull { it.id == fleetId }

    /** The signature's name; an unknown id shows as itself. */
    fun fleetName(fleetId: String): String = fleet(fleetId)?.name ?: fleetId

    /** Index for [Palette.color]: the signature's place in the list, so each keeps its colour. */
    fun fleetColor(fleetId: String): Int = app.config.fleets.indexOfFirst { it.id == fleetId }.coerceAtLeast(0)

    fun fleetKind(fleetId: String): SignatureClass? = fleet(fleetId)?.kind

    fun fleetHasDecode(fleetId: String): Boolean = fleet(fleetId)?.decode?.fields?.isNotEmpty() == true

    /** Outline groups the user opened on Live: signature keys and class ids. */
    val openOutlineSignatures = MutableStateFlow<Set<String>>(emptySet())
    val openOutlineClasses = MutableStateFlow<Set<String>>(emptySet())

    fun toggleOutlineSignature(sigKey: String) = openOutlineSignatures.update { if (sigKey in it) it - sigKey else it + sigKey }

    fun toggleOutlineClass(classId: String) = openOutlineClasses.update { if (classId in it) it - classId else it + classId }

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
}
