/*
 * Walks the inbox through MainActivity. Two messages get send times after the install, so the bell
 * on the start tab shows a badge of 2 and the inbox has two unread rows. Tapping the in-app
 * message opens a news article and lowers store.unreadInboxCount to 1. Tapping the message with a
 * web link fires a VIEW intent and brings the count to 0, and the badge then disappears.
 */
package de.melbetor.festivalapp.ui.inbox

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import de.melbetor.festivalapp.MainActivity
import de.melbetor.festivalapp.app
import de.melbetor.festivalapp.awaitText
import de.melbetor.festivalapp.data.StandInHost
import de.melbetor.festivalapp.loadedStore
import de.melbetor.festivalapp.mainIntent
import de.melbetor.festivalapp.ui.home.edit
import de.melbetor.festivalapp.ui.home.hoursFromNow
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The inbox as MainActivity joins it: the start tab's bell opens route "inbox", a message opens its target. */
@RunWith(RobolectricTestRunner::class)
class InboxScreenTest {
    @get:Rule(order = 0) val host = StandInHost()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun unreadBadge_tapMarksReadAndOpensTheLink() {
        // Only messages sent after the install can be unread: two arrive later.
        host.edit("notifications.json", "2026-12-01T10:05:00Z" to hoursFromNow(1), "2026-12-12T11:00:00Z" to hoursFromNow(2))
        val store = loadedStore()
        ActivityScenario.launch<MainActivity>(mainIntent()).use {
            compose.awaitText("News")
            // The bare "2" is the badge; the test assumes no other node shows exactly that text.
            compose.onNodeWithText("2").assertExists()
            compose.onNodeWithContentDescription("Nachrichten").performClick()
            compose.awaitText("Der Timetable ist da")
            val unread = hasContentDescription("Ungelesen")
            assertEquals(2, compose.onAllNodes(unread).fetchSemanticsNodes().size)

            // The in-app link opens the news article.
            compose.onNodeWithText("Der Timetable ist da").performClick()
            compose.awaitText("Der Timetable ist online")
            // The count is read from the store rather than the UI, right after the tap and before
            // going back.
            assertEquals(1, store.unreadInboxCount)
            compose.onNodeWithContentDescription("Zurück").performClick()
            // Waiting for the other message's title confirms that the inbox list is showing again.
            compose.awaitText("Tickets für 2028")
            assertEquals(1, compose.onAllNodes(unread).fetchSemanticsNodes().size)

            // A message with a web link opens it outside the app.
            compose.onNodeWithText("Tickets für 2028").performClick()
            assertEquals("https://tickets.festival.example/2028", shadowOf(app).nextStartedActivity.dataString)
            assertEquals(0, store.unreadInboxCount)

            compose.onNodeWithContentDescription("Zurück").performClick()
            compose.awaitText("News")
            // Once everything is read, the badge is removed rather than showing 0.
            compose.onNodeWithText("2").assertDoesNotExist()
        }
    }
}
