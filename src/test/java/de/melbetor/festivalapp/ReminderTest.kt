package de.melbetor.festivalapp

import android.app.AlarmManager
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import de.melbetor.festivalapp.data.notifications.FavoriteReminders
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    @get:Rule val standIns = StandIns()
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun favouriteSchedulesReminderWhoseNotificationOpensTheAct() {
        val store = loadedStore()
        val lead = FavoriteReminders.leadMinutes.toLong()
        // The act must start more than lead minutes plus 10 minutes from now, so its reminder is
        // still in the future (with a lead of 30, start > now + 2400 s). A null start counts as
        // Instant.MIN and is never picked. Its artist must appear only once in the timetable, so
        // favouriting yields a single alarm; first throws if no entry qualifies.
        val act = store.timetable.first { entry ->
            (entry.start ?: Instant.MIN) > Instant.now().plusSeconds(lead * 60 + 600) &&
                store.timetable.count { it.artistId == entry.artistId } == 1
        }
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        ActivityScenario.launch<MainActivity>(mainIntent("melbetor://artist/${act.artistId}")).use {
            compose.awaitText(act.artist)
            compose.onNodeWithContentDescription("Favorit").performClick()
            compose.waitForIdle()
        }
        val alarm = alarms.scheduledAlarms.single()
        // The trigger is start minus the lead, in epoch milliseconds: a 20:00 start with a
        // 15-minute lead gives 19:45.
        assertEquals(act.start!!.minusSeconds(lead * 60).toEpochMilli(), alarm.triggerAtMs)

        // The alarm fires: the receiver posts the reminder.
        alarm.operation!!.send()
        // Runs the main looper so the broadcast delivered by send() reaches the receiver, which
        // posts the notification before it is read below.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(act.artist, shadowOf(notification).contentTitle)

        // Its tap opens the act.
        val tap = shadowOf(notification.contentIntent).savedIntent
        ActivityScenario.launch<MainActivity>(tap).use {
            compose.awaitText(act.artist)
            // The tapped notification must open the act directly, with no "Start" text shown on
            // that screen.
            compose.onNodeWithText("Start").assertDoesNotExist()
        }
    }
}
