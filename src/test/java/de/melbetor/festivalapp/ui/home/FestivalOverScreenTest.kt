/*
 * Moves the festival end in the served settings to one hour before now, then loads the store and
 * launches MainActivity. The end screen must replace the start screen. Its ticket button must
 * start a VIEW intent for next year's ticket page.
 */
package de.melbetor.festivalapp.ui.home

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import de.melbetor.festivalapp.MainActivity
import de.melbetor.festivalapp.app
import de.melbetor.festivalapp.awaitText
import de.melbetor.festivalapp.data.StandInHost
import de.melbetor.festivalapp.loadedStore
import de.melbetor.festivalapp.mainIntent
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FestivalOverScreenTest {
    @get:Rule(order = 0) val host = StandInHost()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun afterFestivalEndsAtTheOverScreenOffersNextYearsTickets() {
        // edit fails its check if this exact timestamp is missing from settings.json, so the
        // sample content must keep it.
        host.edit("settings.json", "2027-08-08T08:00:00Z" to hoursFromNow(-1))
        loadedStore()
        ActivityScenario.launch<MainActivity>(mainIntent()).use {
            compose.awaitText("Das wars…")
            compose.onNodeWithText("Danke für das Inselfest 2027!").assertExists()
            compose.onNodeWithText("Start").assertDoesNotExist()
            compose.onNodeWithText("Tickets für 2028", substring = true).performClick()
            // Robolectric records the intent instead of opening a browser; nextStartedActivity
            // takes it off the queue.
            val started = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals("https://tickets.festival.example/2028", started.dataString)
        }
    }
}
