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
import com.selmerex.signal.domain.Fleet
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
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

    private companion object {
        const val PREFS = "signal_prefs"
        const val KEY_DISCLAIMER = "accepted_disclaimer"
    }

    // Settings, packs and TAK feed
    /** Changes the settings with [transform] and saves them; the screens follow `app.config`. */
    fun updateSettings(transform: (AppSettings) -> AppSettings) {
        viewModelScope.launch { app.config.update { it.copy(settings = transform(it.settings)) } }
    }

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
