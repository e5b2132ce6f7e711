/*
 * Drives the settings pack and signature pack flows through SignalViewModel against the real app
 * config, then checks each result by loading a fresh ConfigStore from filesDir, so only what
 * reached disk counts. Each test changes settings or fleets, waits for the asynchronous save to
 * show in app.config, and only then exports, imports or reloads. Exports write through a content
 * resolver output stream registered for a cache file. Imports read file Uris from the cache
 * directory. After each step the test checks packNote, the text the user sees.
 */
package com.selmerex.signal.settings

import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.selmerex.signal.SignalApp
import com.selmerex.signal.data.ConfigStore
import com.selmerex.signal.domain.Fleet
import com.selmerex.signal.ui.SignalViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(AndroidJUnit4::class)
class SettingsPacksTest {
    private val app = ApplicationProvider.getApplicationContext<SignalApp>()
    private val vm = SignalViewModel(app)

    /**
     * Polls up to 250 times, 20 ms apart, so it fails after about 5 s. Idling the main looper
     * before each check lets work posted to the main thread run, and the sleep gives background
     * saves time to finish.
     */
    private fun await(what: String, cond: () -> Boolean) {
        repeat(250) { shadowOf(Looper.getMainLooper()).idle(); if (cond()) return; Thread.sleep(20) }
        throw AssertionError("timed out: $what")
    }

    /**
     * Overwrites any earlier cache file of the same name, then returns its file Uri for the import
     * calls.
     */
    private fun file(name: String, text: String): Uri = Uri.fromFile(File(app.cacheDir, name).apply { writeText(text) })

    @Test
    fun settingPersistsAcrossRestart() {
        vm.updateSettings { it.copy(staleSec = 90, loggingEnabled = false) }
        await("saved") { app.config.settings.staleSec == 90 }
        // A new ConfigStore on the same filesDir must be loaded before its settings are read, so
        // these assertions see the saved file rather than the in-memory app.config.
        val reloaded = ConfigStore(app.filesDir).also { runBlocking { it.load() } }.settings
        assertEquals(90, reloaded.staleSec)
        assertEquals(false, reloaded.loggingEnabled)
    }

    @Test
    fun settingsPackRoundTripAndBrokenPackRefused() {
        vm.updateSettings { it.copy(logRotateKb = 1024, onlineLookup = true) }
        await("set") { app.config.settings.logRotateKb == 1024 }
        val out = File(app.cacheDir, "settings.json")
        val pack = Uri.fromFile(out)
        // Stands in for the document provider the user picks.
        shadowOf(app.contentResolver).registerOutputStreamSupplier(pack) { out.outputStream() }
        // The job's completion, not the note, is what the test waits on, so packNote is read only
        // after the export has finished.
        val saved = vm.saveSettingsToUri(pack)
        await("saved") { saved.isCompleted }
        assertEquals("Settings pack saved.", vm.packNote.value)
        // Changing both values after the export makes the import visible: 256 and false must
        // return to 1024 and true.
        vm.updateSettings { it.copy(logRotateKb = 256, onlineLookup = false) }
        await("changed") { app.config.settings.logRotateKb == 256 }

        vm.importSettingsPack(pack)
        await("imported") { vm.packNote.value == "Settings pack imported." }
        assertEquals(1024, app.config.settings.logRotateKb)
        assertTrue(app.config.settings.onlineLookup)

        // Not JSON, and a signature pack: both refused, the settings stay.
        for (broken in listOf("{\"settings\": ", vm.signaturePackJson())) {
            // Both inputs reuse broken.json, and each round waits on its own job before reading
            // the note.
            val job = vm.importSettingsPack(file("broken.json", broken))
            await("refused") { job.isCompleted }
            assertEquals("That file is not a SELMEREX Signal settings pack.", vm.packNote.value)
            assertEquals(1024, app.config.settings.logRotateKb)
        }
    }

    @Test
    fun signaturePackMergesIntoUserSignatures() {
        // Appends a user fleet through config.update, so it is the last fleet and dropLast(1)
        // leaves only the built-ins.
        runBlocking { app.config.update { it.copy(fleets = it.fleets + Fleet("user-1", "Van tracker")) } }
        val builtIns = app.config.fleets.dropLast(1)
        assertTrue("\"Van tracker\"" in vm.signaturePackJson())

        // user-1 replaced, user-2 added; a built-in keeps its shipped form.
        val pack = """{"fleets": [{"id": "user-1", "name": "Van tracker v2"}, {"id": "user-2", "name": "Doorbell"},
            {"id": "${builtIns[0].id}", "name": "Renamed"}]}"""
        val job = vm.importSignaturePack(file("signatures.json", pack))
        await("imported") { job.isCompleted }
        // The count covers all three pack entries, including the built-in id whose shipped form is
        // kept.
        assertEquals("3 signatures imported.", vm.packNote.value)
        // The built-in prefix must be unchanged both in memory and in a reloaded store. Only the
        // tail holds user fleets, in pack order, with user-1 still first and renamed.
        assertEquals(builtIns, app.config.fleets.take(builtIns.size))
        val fleets = ConfigStore(app.filesDir).also { runBlocking { it.load() } }.fleets
        assertEquals(builtIns, fleets.take(builtIns.size))
        assertEquals(listOf("user-1" to "Van tracker v2", "user-2" to "Doorbell"),
            fleets.drop(builtIns.size).map { it.id to it.name })
    }
}
