/*
 * Posts one high-importance reminder notification that opens MainActivity when tapped. Each call
 * creates the channel if needed, builds the tap intent, then notifies under the fixed NOTIF_ID, so
 * a later reminder replaces the earlier one instead of stacking.
 */
package com.selmerex.signal.radio

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.selmerex.signal.MainActivity
import com.selmerex.signal.R

/**
 * User-visible reminder that Protection could not restart; tapping it
 * opens the app.
 */
object ProtectionResumeNotifier {

    private const val CHANNEL = "selmerex_protection_resume"
    private const val NOTIF_ID = 43

    fun post(context: Context, text: String = "Android blocked Protection from restarting.") {
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only when it is missing, so repeated posts reuse it.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    "Protection resume",
                    NotificationManager.IMPORTANCE_HIGH,
                ).apply {
                    description = "Protection could not restart"
                    setShowBadge(true)
                }
            )
        }
        val content = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
            // opening a second copy on top.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // With the same request code 0 on every call, FLAG_UPDATE_CURRENT reuses one PendingIntent
        // and updates it rather than creating another.
        val open = PendingIntent.getActivity(
            context,
            0,
            content,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // BigTextStyle lets a longer reason expand beyond the single collapsed line.
        val n = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_signal)
            .setContentTitle("Open SELMEREX to resume protection")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(open)
            .build()
        // Posting may be refused; never let that throw.
        runCatching { nm.notify(NOTIF_ID, n) }
    }
}
