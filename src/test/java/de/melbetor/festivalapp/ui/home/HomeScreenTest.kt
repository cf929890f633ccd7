package de.melbetor.festivalapp.ui.home

import android.app.Application
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import de.melbetor.festivalapp.data.StandInHost
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class HomeScreenTest {
    @get:Rule(order = 0) val host = StandInHost()
    @get:Rule(order = 1) val activity = ComposeHostActivity()
    @get:Rule(order = 2) val compose = createComposeRule()

    private val opened = mutableListOf<String>()

    private fun showHome() = compose.show(host.loadedStore()) {
        HomeScreen(onOpenNews = {}, onOpenAllNews = {}, onOpenAct = { opened += it }, onOpenInbox = {}, onOpenMyPlan = {})
    }

    @Test
    fun countdownBeforeTheFestival_andTheFeedbackLink() {
        showHome()
        compose.onNodeWithText("bis zum Festivalstart").assertExists()
        compose.onNodeWithText("Jetzt live").assertDoesNotExist()
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Feedback zur App"))
        compose.onNodeWithText("Feedback zur App").performClick()
        assertEquals("https://www.festival.example/feedback", shadowOf(host.app).nextStartedActivity.dataString)
    }

    @Test
    fun liveActsDuringTheFestival_openTheirArtist() {
        host.edit("settings.json", "2027-08-05T14:00:00Z" to hoursFromNow(-2))
        // Die Roten Kraniche are on stage now.
        host.edit("program.json", "2027-08-05T18:00:00Z" to hoursFromNow(-1), "2027-08-05T19:30:00Z" to hoursFromNow(1))
        showHome()
        compose.onNodeWithText("bis zum Festivalstart").assertDoesNotExist()
        compose.onNodeWithText("Jetzt live").assertExists()
        compose.onNodeWithText("1 auf der Bühne").assertExists()
        compose.onNodeWithText("Die Roten Kraniche").performClick()
        assertEquals(listOf("a1"), opened)
    }
}
