/*
 * Drives the hunt view from the view model's hunt and peak flows, collected with the lifecycle so
 * updates stop while the screen is not started. A tone generator is made once and released when
 * the screen leaves composition. An effect keyed on the cue and the reading count plays the beep
 * and the vibration and calls vm.countHuntAlert whenever a new reading leaves the cue warmer.
 * While the hunt is active the body shows the cue, the current and peak readings and the counts;
 * otherwise it shows an ended message, and Stop is offered in both cases.
 */
package com.selmerex.signal.ui.screen

import android.media.AudioManager
import android.media.ToneGenerator
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.selmerex.signal.domain.Hunt
import com.selmerex.signal.domain.MacUtil
import com.selmerex.signal.ui.SignalViewModel

/**
 * RSSI homing on one radio: the warmer/colder cue from its recent readings, the reading now and
 * the peak. Each time the cue turns warmer it beeps and vibrates, as [huntBeep] and
 * [huntVibrate] allow.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HuntScreen(
    vm: SignalViewModel,
    onStop: () -> Unit,
    demoMode: Boolean,
    huntBeep: Boolean,
    huntVibrate: Boolean,
) {
    val context = LocalContext.current
    val hunt by vm.hunt.collectAsStateWithLifecycle()
    val peak by vm.huntPeakRssi.collectAsStateWithLifecycle()
    // Null where the platform gives no tone generator; then the hunt is silent.
    val tone = remember { runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80) }.getOrNull() }
    // Keyed on tone, which is remembered once, so release runs a single time when the screen
    // leaves composition.
    DisposableEffect(tone) { onDispose { tone?.release() } }
    // A new reading that keeps the cue warmer signals again, so the user hears progress.
    LaunchedEffect(hunt.cue, hunt.history.size) {
        // Nothing is counted unless the cue is warmer and beep or vibrate is on, so a hunt with
        // both off records no alerts.
        if (hunt.cue != Hunt.Cue.WARMER || !(huntBeep || huntVibrate)) return@LaunchedEffect
        // The beep lasts 150 ms; with no generator only the vibration, if on, plays, and the alert
        // is still counted.
        if (huntBeep) tone?.startTone(ToneGenerator.TONE_PROP_BEEP, 150)
        if (huntVibrate) {
            // A missing vibrator service skips the buzz without stopping the alert count.
            context.getSystemService(Vibrator::class.java)
                ?.vibrate(VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE))
        }
        vm.countHuntAlert()
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        "Hunt · " + MacUtil.redactMacIn(hunt.label, hunt.device?.mac.orEmpty(), demoMode),
                        maxLines = 1,
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onStop) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (!hunt.active) {
                Text("The hunt has ended.", style = MaterialTheme.typography.headlineSmall)
            } else {
                Text(hunt.cue.text, style = MaterialTheme.typography.headlineSmall)
                // A device marked gone shows as not heard, even if it still carries an RSSI.
                val now = hunt.device?.takeIf { !it.gone }?.rssi
                Text("Now: " + (now?.let { "$it dBm" } ?: "not heard"))
                // Int.MIN_VALUE means no peak yet and shows as a dash.
                Text("Peak: " + (if (peak == Int.MIN_VALUE) "—" else "$peak dBm"))
                Text("Readings: ${hunt.history.size}  ·  cue alerts: ${hunt.alerts}")
                Text(
                    "Walk a few steps, then wait for the cue. Closer to 0 dBm is louder here, not a distance.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Button(onClick = onStop) { Text("Stop hunt") }
        }
    }
}
