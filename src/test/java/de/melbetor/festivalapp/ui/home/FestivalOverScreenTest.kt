package de.melbetor.festivalapp.ui.home

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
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
class FestivalOverScreenTest {
    @get:Rule(order = 0) val host = StandInHost()
    @get:Rule(order = 1) val activity = ComposeHostActivity()
    @get:Rule(order = 2) val compose = createComposeRule()

    @Test
    fun afterFestivalEndsAtTheOverScreenOffersNextYearsTickets() {
        host.edit("settings.json", "2027-08-08T08:00:00Z" to hoursFromNow(-1))
        val store = host.loadedStore()
        // The gate as the app's root has it.
        compose.show(store) {
            if (store.isFestivalOver()) FestivalOverScreen()
            else HomeScreen(onOpenNews = {}, onOpenAllNews = {}, onOpenAct = {}, onOpenInbox = {}, onOpenMyPlan = {})
        }
        compose.onNodeWithText("Das wars…").assertExists()
        compose.onNodeWithText("Danke für das Inselfest 2027!").assertExists()
        compose.onNodeWithText("Tickets für 2028", substring = true).performClick()
        val started = shadowOf(host.app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("https://tickets.festival.example/2028", started.dataString)
    }
}
