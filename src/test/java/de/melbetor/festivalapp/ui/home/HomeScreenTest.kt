/*
 * Drives MainActivity's start tab over a store filled from the stub, with served timestamps
 * rewritten relative to now. Before the festival, the tab shows a countdown and a feedback link
 * that fires a browser intent. During it, with one act moved to span now, the tab lists that act
 * as live, and tapping the act opens its page. showHome loads first, then waits for "News" before
 * running the checks.
 */
package de.melbetor.festivalapp.ui.home

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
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

/** The start tab as MainActivity shows it after the first-launch download. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    @get:Rule(order = 0) val host = StandInHost()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    /**
     * The store is loaded from the content as it stands when this is called, so every host.edit
     * must come before it.
     */
    private fun showHome(block: () -> Unit) {
        loadedStore()
        ActivityScenario.launch<MainActivity>(mainIntent()).use {
            compose.awaitText("News")
            block()
        }
    }

    @Test
    fun countdownBeforeTheFestival_andTheFeedbackLink() = showHome {
        compose.onNodeWithText("bis zum Festivalstart").assertExists()
        compose.onNodeWithText("Jetzt live").assertDoesNotExist()
        // onNode(hasScrollAction()) needs exactly one scrollable node; scrolling brings the link
        // into composition before the click.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Feedback zur App"))
        compose.onNodeWithText("Feedback zur App").performClick()
        assertEquals("https://www.festival.example/feedback", shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun liveActsDuringTheFestival_openTheirArtist() {
        // A start two hours in the past turns the countdown into the live view.
        host.edit("settings.json", "2027-08-05T14:00:00Z" to hoursFromNow(-2))
        // Die Roten Kraniche are on stage now.
        host.edit("program.json", "2027-08-05T18:00:00Z" to hoursFromNow(-1), "2027-08-05T19:30:00Z" to hoursFromNow(1))
        showHome {
            compose.onNodeWithText("bis zum Festivalstart").assertDoesNotExist()
            compose.onNodeWithText("Jetzt live").assertExists()
            // The count is 1 only if the other timetable entries, which keep their sample times,
            // do not span now.
            compose.onNodeWithText("1 auf der Bühne").assertExists()
            compose.onNodeWithText("Die Roten Kraniche").performClick()
            // The act page of the artist, not the empty one of an unknown id.
            compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("In den Kalender")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Nicht mehr im Line-up").assertDoesNotExist()
        }
    }
}
