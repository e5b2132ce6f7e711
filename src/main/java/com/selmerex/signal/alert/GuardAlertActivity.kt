/*
 * Shows a lock-screen alert for a level carried in the launching intent, announcing it with the
 * notification sound and a level-specific vibration. onCreate reads the level into the observable
 * alertLevel state, which the composed screen reads to pick its text, and onNewIntent updates that
 * same state so the screen recomposes without restarting. The ringtone field holds the last sound
 * started, so a new announcement or destruction stops it. The dismiss receiver is registered only
 * between onStart and onStop. The View action unlocks the device if needed before opening
 * MainActivity and closing this task.
 */
package com.selmerex.signal.alert

import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import com.selmerex.signal.MainActivity
import com.selmerex.signal.ui.theme.SignalTheme

/**
 * Full-screen alert shown for a reported level. It shows the
 * [GuardAlertCopy] text for [alertLevel], plays the default notification
 * sound (unless silent), and vibrates. "View" opens the app via
 * [MainActivity]; a dismiss broadcast closes this screen.
 */
class GuardAlertActivity : ComponentActivity() {

    /**
     * Observable so that a change made in onNewIntent recomposes the content built in setContent;
     * it is empty until onCreate reads the extra.
     */
    internal val alertLevel = mutableStateOf("")
    private var ringtone: Ringtone? = null

    /**
     * Closes the alert and removes its task when ACTION_DISMISS arrives while the receiver is
     * registered.
     */
    private val dismissReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            finishAndRemoveTask()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Show over the lock screen, wake the display and keep it on while
        // this alert is visible.
        @Suppress("DEPRECATION")
        run {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        enableEdgeToEdge()
        // A missing extra becomes "", which announce ignores because it is not one of the three
        // known levels.
        alertLevel.value = intent.getStringExtra(EXTRA_LEVEL).orEmpty()
        announce(alertLevel.value, intent.getBooleanExtra(EXTRA_SILENT, false))

        setContent {
            SignalTheme(true, false) {
                val copy = GuardAlertCopy.of(alertLevel.value)
                if (copy == null) {
                    // An unknown or blank level has no text to show;
                    // close quietly rather than render a blank alert.
                    LaunchedEffect(Unit) { finish() }
                } else {
                    GuardAlertScreen(copy = copy, onView = { openApp() })
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        val level = intent.getStringExtra(EXTRA_LEVEL).orEmpty()
        // The comparison ignores case, so "Danger" arriving after "danger" counts as the same push
        // and stays silent, though the stored value still takes the new spelling.
        val samePush = level.equals(alertLevel.value, ignoreCase = true)
        alertLevel.value = level
        // Don't re-ring/re-vibrate when the same level is delivered again;
        // only a different level earns a fresh announcement.
        if (!samePush) announce(level, intent.getBooleanExtra(EXTRA_SILENT, false))
    }

    internal fun openApp() {
        // Clear-top and single-top reuse an existing MainActivity at the top of its task instead
        // of stacking a new copy.
        val launch = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        }

        val keyguard = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // When locked, the app still launches after the keyguard request ends, because success,
        // error and cancel all call launchApp.
        if (keyguard.isKeyguardLocked) {
            keyguard.requestDismissKeyguard(this, object : KeyguardManager.KeyguardDismissCallback() {
                override fun onDismissSucceeded() = launchApp(launch)
                override fun onDismissError() = launchApp(launch)
                override fun onDismissCancelled() = launchApp(launch)
            })
        } else {
            launchApp(launch)
        }
    }

    private fun launchApp(launch: Intent) {
        // A failed start is swallowed so this screen still closes.
        runCatching { startActivity(launch) }
        finishAndRemoveTask()
    }

    private fun announce(level: String, silent: Boolean) {
        val normalized = level.lowercase()
        // Only these three levels, in any letter case, ring or vibrate; for example "CLEAR"
        // becomes "clear" and passes, while "" returns here.
        if (normalized !in setOf("caution", "danger", "clear")) return
        if (silent) return
        // Sound failures are swallowed so the vibration below still runs.
        runCatching {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val next = RingtoneManager.getRingtone(applicationContext, uri)
            next.audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            // The previous sound is stopped before it is replaced, so only the newest ringtone
            // keeps playing and stays referenced.
            ringtone?.stop()
            ringtone = next
            next.play()
        }
        vibrate(normalized)
    }

    private fun vibrate(level: String) {
        val vibrator =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager)
                    .defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            }
        // Devices without a vibrator skip the pattern entirely.
        if (!vibrator.hasVibrator()) return
        // Timings alternate off and on in milliseconds, starting with a 0 ms delay: danger gives
        // three 200 ms pulses with 120 ms gaps (840 ms in total), caution gives two 120 ms pulses,
        // and clear gives one 90 ms buzz.
        val timings =
            when (level) {
                "danger" -> longArrayOf(0, 200, 120, 200, 120, 200)
                "caution" -> longArrayOf(0, 120, 100, 120)
                else -> longArrayOf(0, 90)
            }
        // A repeat index of -1 plays the pattern once.
        val effect = VibrationEffect.createWaveform(timings, -1)
        // From API 33 the vibration is tagged with notification usage; older versions use the
        // plain call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            vibrator.vibrate(
                effect,
                VibrationAttributes.Builder().setUsage(VibrationAttributes.USAGE_NOTIFICATION).build(),
            )
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(effect)
        }
    }

    override fun onDestroy() {
        // Stops any sound still playing so it does not outlive the screen.
        runCatching { ringtone?.stop() }
        ringtone = null
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Not exported, so only broadcasts from this app reach the receiver.
        ContextCompat.registerReceiver(
            this,
            dismissReceiver,
            IntentFilter(ACTION_DISMISS),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    override fun onStop() {
        // Wrapped because unregisterReceiver throws if the receiver is not currently registered.
        runCatching { unregisterReceiver(dismissReceiver) }
        super.onStop()
    }

    companion object {
        /**
         * Extra keys read by both onCreate and onNewIntent.
         */
        const val EXTRA_LEVEL = "com.selmerex.signal.extra.GUARD_ALERT_LEVEL"
        const val EXTRA_SILENT = "com.selmerex.signal.extra.GUARD_ALERT_SILENT"
        const val ACTION_DISMISS = "com.selmerex.signal.action.GUARD_ALERT_DISMISS"
    }
}
