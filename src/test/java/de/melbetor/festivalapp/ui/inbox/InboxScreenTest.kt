package de.melbetor.festivalapp.ui.inbox

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import de.melbetor.festivalapp.data.StandInHost
import de.melbetor.festivalapp.ui.home.ComposeHostActivity
import de.melbetor.festivalapp.ui.home.HomeScreen
import de.melbetor.festivalapp.ui.home.edit
import de.melbetor.festivalapp.ui.home.hoursFromNow
import de.melbetor.festivalapp.ui.home.loadedStore
import de.melbetor.festivalapp.ui.home.show
import de.melbetor.festivalapp.util.DeepLink
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class InboxScreenTest {
    @get:Rule(order = 0) val host = StandInHost()
    @get:Rule(order = 1) val activity = ComposeHostActivity()
    @get:Rule(order = 2) val compose = createComposeRule()

    @Test
    fun unreadBadge_tapMarksReadAndOpensTheLink() {
        // Only messages sent after the install can be unread: two arrive later.
        host.edit("notifications.json", "2026-12-01T10:05:00Z" to hoursFromNow(1), "2026-12-12T11:00:00Z" to hoursFromNow(2))
        val store = host.loadedStore()
        val opened = mutableListOf<DeepLink>()
        compose.show(store) {
            var inbox by remember { mutableStateOf(false) }
            if (inbox) InboxScreen(onOpenLink = { opened += it }, onBack = { inbox = false })
            else HomeScreen(onOpenNews = {}, onOpenAllNews = {}, onOpenAct = {}, onOpenInbox = { inbox = true }, onOpenMyPlan = {})
        }
        compose.onNodeWithText("2").assertExists()
        compose.onNodeWithContentDescription("Nachrichten").performClick()
        val unread = hasContentDescription("Ungelesen")
        assertEquals(2, compose.onAllNodes(unread).fetchSemanticsNodes().size)

        compose.onNodeWithText("Der Timetable ist da").performClick()
        assertEquals(listOf<DeepLink>(DeepLink.News("timetable-online")), opened)
        assertEquals(1, store.unreadInboxCount)
        assertEquals(1, compose.onAllNodes(unread).fetchSemanticsNodes().size)

        // A message with a web link opens it outside the app.
        compose.onNodeWithText("Tickets für 2028").performClick()
        assertEquals("https://tickets.festival.example/2028", shadowOf(host.app).nextStartedActivity.dataString)
        assertEquals(0, store.unreadInboxCount)

        compose.onNodeWithContentDescription("Zurück").performClick()
        compose.onNodeWithText("2").assertDoesNotExist()
    }
}
