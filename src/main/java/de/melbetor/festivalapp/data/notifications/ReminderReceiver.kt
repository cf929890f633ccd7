/*
 * Turns a reminder broadcast from FavoriteReminders into a high-priority notification on that
 * object's channel, whose tap opens MainActivity and passes the deep link on as an extra. The
 * title extra is required, and without it nothing is shown; the body falls back to empty and the
 * id to the title.
 */
package de.melbetor.festivalapp.data.notifications

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import de.melbetor.festivalapp.MainActivity
import de.melbetor.festivalapp.R

/** Fires a single favourite-reminder notification (scheduled by FavoriteReminders). */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val title = intent.getStringExtra(FavoriteReminders.EXTRA_TITLE) ?: return
        val body = intent.getStringExtra(FavoriteReminders.EXTRA_BODY) ?: ""
        val deeplink = intent.getStringExtra(FavoriteReminders.EXTRA_DEEPLINK)
        // The hash of this id serves both as the tap PendingIntent's request code and as the
        // notification id, so a second reminder with the same id replaces the earlier notification
        // instead of adding another.
        val id = intent.getStringExtra(FavoriteReminders.EXTRA_ID) ?: title

        val launch = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP reuses
            // an existing MainActivity in the task instead of stacking another.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            if (deeplink != null) {
                putExtra(FavoriteReminders.EXTRA_DEEPLINK, deeplink)
            }
        }
        val tap = PendingIntent.getActivity(
            context,
            id.hashCode(),
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = NotificationCompat.Builder(context, FavoriteReminders.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(tap)
            .build()

        // Any failure while posting the notification is ignored.
        runCatching {
            NotificationManagerCompat.from(context).notify(id.hashCode(), notification)
        }
    }
}
