package com.selmerex.signal.radio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import com.selmerex.signal.data.apex.KeystoreApexTokenStore
import com.selmerex.signal.data.pro.ProPrefs
import java.util.concurrent.Executors

/**
 * Restarts Protection after device boot when the boot decision allows it.
 * When something blocks the restart, posts a reminder explaining what the
 * user has to do; otherwise stays silent.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action delivered here is ignored, so only a completed boot runs the check.
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val appCtx = context.applicationContext
        // goAsync keeps the broadcast alive while the check runs on the executor; it must be
        // finished exactly once, which the finally below does.
        val pending = goAsync()
        executor.execute {
        try {
            // Only the presence of a stored token matters here; its contents are not inspected.
            val decision = BootDecision.decide(
                ProPrefs.requested(appCtx),
                ProPrefs.consentCurrent(appCtx),
                KeystoreApexTokenStore(appCtx).load() != null,
                RadioPermissions.granted(appCtx)
            )
            when (decision) {
                BootDecision.Silent -> Unit
                is BootDecision.Blocked -> ProtectionResumeNotifier.post(appCtx, blockedText(decision.reason))
                BootDecision.Start -> {
                    try {
                        // The platform may refuse a foreground-service start from boot; the catch
                        // turns that into a reminder instead of a silent failure.
                        ContextCompat.startForegroundService(appCtx, Intent(appCtx, ScanService::class.java))
                    } catch (e: Exception) {
                        // A refused foreground start is surfaced as a
                        // visible reminder.
                        Log.w(TAG, "boot start refused", e)
                        ProtectionResumeNotifier.post(appCtx, START_FAILED_TEXT)
                    }
                }
            }
        } catch (e: Exception) {
            // Never crash the boot broadcast.
            Log.e(TAG, "boot check failed", e)
        } finally {
            // Runs even when the decision or a post throws, so the pending broadcast is always
            // released.
            pending.finish()
        }
        }
    }

    private fun blockedText(reason: BootDecision.Reason): String = when (reason) {
        BootDecision.Reason.ACTIVATION ->
            "Protection needs activation. Open SELMEREX and enter your activation code."
        BootDecision.Reason.CONSENT ->
            "Consent needs renewal. Open SELMEREX to review it and turn Protection back on."
        BootDecision.Reason.PERMISSIONS ->
            "Location, Bluetooth or notification permission is missing. Open SELMEREX to restore it."
    }

    private companion object {
        const val TAG = "SelmerexSignalBoot"
        /**
         * Matches the default text of ProtectionResumeNotifier.post; keep both in step.
         */
        const val START_FAILED_TEXT = "Android blocked Protection from restarting."

        // Single daemon worker that runs the boot check off the main thread.
        val executor = Executors.newSingleThreadExecutor { r ->
            Thread(r, "selmerex-boot-check").apply { isDaemon = true }
        }
    }
}
