package com.selmerex.signal.data

import com.selmerex.signal.domain.FilterPreset
import com.selmerex.signal.domain.FilterState
import com.selmerex.signal.domain.Fleet
import com.selmerex.signal.domain.MatchRule
import com.selmerex.signal.domain.PersistedConfig
import com.selmerex.signal.domain.RuleKind
import com.selmerex.signal.domain.SignatureClass
import com.selmerex.signal.domain.AppSettings
import com.selmerex.signal.domain.WatchTarget
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.io.File

/**
 * The user's saved configuration (signatures, filter, presets, watchlist, settings) in
 * `config.json` under [dir]. [load] once at start; [update] saves every change atomically.
 */
class ConfigStore(dir: File) {

    val file = File(dir, "config.json")

    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; prettyPrint = true }

    internal val _config = MutableStateFlow(PersistedConfig())

    val config: StateFlow<PersistedConfig> = _config.asStateFlow()

    val fleets: List<Fleet> get() = _config.value.fleets
    val watchlist: List<WatchTarget> get() = _config.value.watchlist
    val settings: AppSettings get() = _config.value.settings

    internal val lock = Mutex()

    suspend fun load() = lock.withLock { withContext(Dispatchers.IO) { loadConfig() } }

    /** Applies [transform] to the current config, saves the result, then publishes it. */
    suspend fun update(transform: (PersistedConfig) -> PersistedConfig) = lock.withLock {
        val next = transform(_config.value)
        withContext(Dispatchers.IO) { writeConfig(next) }
        _config.value = next
    }

    /**
     * Lays the stock catalog [text] (a JSON array of signatures) over the saved signatures: one
     * with the same id is replaced, new ones are added, the user's others stay. Bad text throws
     * and leaves the config as it was.
     */
    suspend fun overlayCatalog(text: String) = lock.withLock {
        val stock = json.decodeFromString(ListSerializer(Fleet.serializer()), text)
        val next = _config.value.let { it.copy(fleets = merge(it.fleets, stock)) }
        withContext(Dispatchers.IO) { saveOverlaidConfig(next) }
        _config.value = next
    }

    private fun merge(saved: List<Fleet>, incoming: List<Fleet>): List<Fleet> {
        val byId = incoming.associateBy { it.id }
        val savedIds = saved.map { it.id }.toSet()
        return saved.map { byId[it.id] ?: it } + incoming.filter { it.id !in savedIds }
    }

    /** A first-start config: the built-in signatures and presets. */
    fun seed(): PersistedConfig = PersistedConfig(fleets = BUILT_IN_FLEETS, presets = BUILT_IN_PRESETS)

    /** [config] with the built-in signatures and presets brought to their current form; user ones stay. */
    fun patchBuiltIn(config: PersistedConfig): PersistedConfig {
        val builtInIds = BUILT_IN_FLEETS.map { it.id }.toSet()
        val fleets = BUILT_IN_FLEETS + config.fleets.filter { it.id !in builtInIds }
        val presets = BUILT_IN_PRESETS.filter { it.id !in config.hiddenPresetIds } +
            config.presets.filter { !it.isBuiltIn }
        return config.copy(fleets = fleets, presets = presets)
    }

    companion object {
        /** Ids of the signatures the app ships; [patchBuiltIn] keeps them in their current form. */
        fun isBuiltIn(fleetId: String): Boolean = BUILT_IN_FLEETS.any { it.id == fleetId }

        private val BUILT_IN_FLEETS = listOf(
            Fleet("builtin-apple-findmy", "Apple Find My", SignatureClass.FINDER,
                listOf(MatchRule(RuleKind.MANUFACTURER, "0x004C"), MatchRule(RuleKind.SERVICE_UUID, "FD44"))),
            Fleet("builtin-tile", "Tile", SignatureClass.FINDER, listOf(MatchRule(RuleKind.SERVICE_UUID, "FEED"))),
            Fleet("builtin-smarttag", "Samsung SmartTag", SignatureClass.FINDER,
                listOf(MatchRule(RuleKind.SERVICE_UUID, "FD5A"))),
            Fleet("builtin-axon", "Axon body camera", SignatureClass.BODYWORN, listOf(MatchRule(RuleKind.OUI, "00:25:DF"))),
            Fleet("builtin-dji", "DJI drone", SignatureClass.DRONE,
                listOf(MatchRule(RuleKind.OUI, "60:60:1F"), MatchRule(RuleKind.OUI, "34:D2:62"))),
            Fleet("builtin-meta-glasses", "Meta smart glasses", SignatureClass.GLASSES,
                listOf(MatchRule(RuleKind.MANUFACTURER, "0x01AB"))),
        )

        private val BUILT_IN_PRESETS = listOf(
            FilterPreset("builtin-all", "Everything", FilterState()),
            FilterPreset("builtin-signatures", "Signatures only",
                FilterState(includeSignatures = true, includeFleetIds = BUILT_IN_FLEETS.map { it.id }.toSet())),
            FilterPreset("builtin-near", "Close by", FilterState(rssiMin = -60)),
        )
    }
}
