/*
 * Schedules one alarm per upcoming timetable entry, so that a reminder broadcast reaches
 * ReminderReceiver a chosen number of minutes before the set starts. initialize must run first: it
 * stores the application context, opens the preferences file and registers the notification
 * channel, and resync and cancelAll return early until it has. resync first cancels whatever the
 * stored id set names, then builds alarms for the soonest future entries and records their ids.
 * The stored set therefore always describes the alarms made by the latest sync. Each alarm carries
 * the title, body, deep link and id extras that the receiver reads back.
 */
package de.melbetor.festivalapp.data.notifications

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.edit
import de.melbetor.festivalapp.data.model.Stage
import de.melbetor.festivalapp.data.model.TimetableEntry
import java.time.Instant

/**
 * Local notifications for starred acts: a reminder some minutes before each
 * favourite's set begins. Every sync cancels the previously scheduled alarms
 * and rebuilds the schedule from scratch.
 */
object FavoriteReminders {
    const val CHANNEL_ID = "melbetor.favorites"
    /**
     * Lead times in minutes to offer for leadMinutes; nothing in this object checks a stored value
     * against this list.
     */
    val leadChoices = listOf(10, 15, 30, 60)

    /** Upper bound on alarms scheduled per sync. */
    private const val MAX_SCHEDULED = 60

    private const val ENABLED_KEY = "melbetor.favNotifyEnabled"
    private const val LEAD_KEY = "melbetor.favNotifyLeadMinutes"
    /**
     * Holds the entry ids that got an alarm in the last resync; cancelAll reads it to rebuild the
     * matching PendingIntents.
     */
    private const val SCHEDULED_KEY = "melbetor.favNotifyScheduled"

    // Intent extras shared with ReminderReceiver.kt.
    const val EXTRA_TITLE = "title"
    const val EXTRA_BODY = "body"
    const val EXTRA_DEEPLINK = "deeplink"
    const val EXTRA_ID = "id"

    /**
     * Both are set only in initialize, and reading either one earlier throws, so resync and
     * cancelAll test appContext first; the isEnabled and leadMinutes accessors have no such guard.
     */
    private lateinit var appContext: Context
    private lateinit var prefs: SharedPreferences

    fun initialize(context: Context) {
        appContext = context.applicationContext
        prefs = appContext.getSharedPreferences("melbetor", Context.MODE_PRIVATE)
        createChannel()
    }

    var isEnabled: Boolean
        get() = prefs.getBoolean(ENABLED_KEY, true)
        set(value) = prefs.edit { putBoolean(ENABLED_KEY, value) }

    var leadMinutes: Int
        get() {
            // Zero or negative stored values fall back to 30, so a lead of 0 minutes cannot be
            // kept, although the setter writes any value unchanged.
            val stored = prefs.getInt(LEAD_KEY, 30)
            return if (stored > 0) stored else 30
        }
        set(value) = prefs.edit { putInt(LEAD_KEY, value) }

    private fun createChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            "Favoriten-Erinnerungen",
            NotificationManager.IMPORTANCE_HIGH,
        )
        channel.description = "Meldet sich, bevor ein gemerkter Auftritt beginnt."
        val manager = appContext.getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(channel)
    }

    /** Rebuild the whole schedule for the current favourites + timetable. */
    fun resync(entries: List<TimetableEntry>, stages: List<Stage>) {
        if (!::appContext.isInitialized) return
        // Cancelling comes before the enabled checks, so turning reminders off, or losing
        // notification permission, still clears the alarms from an earlier sync.
        cancelAll()
        if (!isEnabled) return
        // Nothing is scheduled while notifications are disabled.
        if (!NotificationManagerCompat.from(appContext).areNotificationsEnabled()) return
        val alarmManager = appContext.getSystemService(AlarmManager::class.java) ?: return

        val lead = leadMinutes
        val now = Instant.now()
        // Entries without a start map to Instant.MIN, which is never after now, so they drop out;
        // the rest are ordered soonest first and capped at MAX_SCHEDULED before any lead time is
        // applied.
        val upcoming = entries
            .filter { (it.start ?: Instant.MIN) > now }
            .sortedBy { it.start ?: Instant.MIN }
            .take(MAX_SCHEDULED)

        val scheduledIds = mutableSetOf<String>()
        for (entry in upcoming) {
            val start = entry.start ?: continue
            val fireAt = start.minusSeconds(lead * 60L)
            // An entry that starts within the lead time gets no alarm: with lead 30 and a set at
            // 20:00, fireAt is 19:30, so a sync at 19:40 skips it.
            if (!fireAt.isAfter(now)) continue

            val stageName = stages.firstOrNull { it.id == entry.stageId }?.name
            val intent = Intent(appContext, ReminderReceiver::class.java).apply {
                putExtra(EXTRA_TITLE, entry.artist)
                putExtra(
                    EXTRA_BODY,
                    if (stageName != null) "Beginnt in $lead Min. auf der Bühne „$stageName\"."
                    else "Beginnt in $lead Min.",
                )
                putExtra(EXTRA_DEEPLINK, "melbetor://artist/${entry.artistId}")
                putExtra(EXTRA_ID, entry.id)
            }
            // The request code is the hash of the entry id, and cancelAll uses the same code and
            // receiver class to find this PendingIntent again; FLAG_UPDATE_CURRENT replaces the
            // extras if one already exists.
            val pending = PendingIntent.getBroadcast(
                appContext,
                entry.id.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // Exactness is gated on Android 12+; without it alarms
            // fire inside a lenient window instead of at the minute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                !alarmManager.canScheduleExactAlarms()
            ) {
                // The window is 5 * 60 * 1000 = 300000 ms, so the alarm may fire up to five
                // minutes after fireAt.
                alarmManager.setWindow(
                    AlarmManager.RTC_WAKEUP,
                    fireAt.toEpochMilli(),
                    5 * 60 * 1000L,
                    pending,
                )
            } else {
                alarmManager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    fireAt.toEpochMilli(),
                    pending,
                )
            }
            // Only entries that actually got an alarm are recorded for cancelAll.
            scheduledIds.add(entry.id)
        }
        prefs.edit { putStringSet(SCHEDULED_KEY, scheduledIds) }
    }

    fun cancelAll() {
        if (!::appContext.isInitialized) return
        val alarmManager = appContext.getSystemService(AlarmManager::class.java) ?: return
        val previous = prefs.getStringSet(SCHEDULED_KEY, emptySet()) ?: emptySet()
        for (id in previous) {
            val intent = Intent(appContext, ReminderReceiver::class.java)
            // PendingIntent matching ignores extras, so this bare intent finds the one built in
            // resync; FLAG_NO_CREATE returns null instead of creating a new one when none exists.
            val pending = PendingIntent.getBroadcast(
                appContext,
                id.hashCode(),
                intent,
                PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
            )
            if (pending != null) alarmManager.cancel(pending)
        }
        prefs.edit { remove(SCHEDULED_KEY) }
    }
}
