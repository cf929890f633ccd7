/*
 * Runs MainActivity's Line-Up tab against a store loaded through StoreFromBackend, with two extra
 * acts appended to the sample timetable. show launches the activity, switches to the tab and runs
 * the test body before the activity closes. assertActPage waits for the act page's calendar button
 * and checks that the named artist is shown. The tests cover the artist grid's search, genre and
 * favourite filters, the one-day schedule's order and the timeline's lane layout. Each test ends
 * on the act page that a tap opens.
 */
package de.melbetor.festivalapp.ui.lineup

import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import de.melbetor.festivalapp.MainActivity
import de.melbetor.festivalapp.mainIntent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LineUpScreenTest {
    /** Sample content plus an act overlapping "Fuchs & Elster" and an untimed one on a stage with no other act that day. */
    @get:Rule(order = 1) val data = StoreFromBackend(
        listOf(
            """{"id":"x1","artist":"Echo Echo","artistId":"x1","stageId":"s-see","dayId":"2027-08-07",
                "start":"2027-08-07T16:30:00Z","end":"2027-08-07T17:30:00Z","genres":["Pop"]}""",
            """{"id":"x2","artist":"Noch Offen","artistId":"x2","stageId":"s-main","dayId":"2027-08-07","genres":["Rock"]}""",
        ),
    )
    /**
     * Order 2 runs after the store rule, so the backend and the loaded store exist before any
     * activity launches.
     */
    @get:Rule(order = 2) val compose = createEmptyComposeRule()

    /** MainActivity's Line-Up tab, then [block]. */
    private fun show(block: () -> Unit) = ActivityScenario.launch<MainActivity>(mainIntent()).use {
        compose.onNode(hasText("Line-Up") and hasClickAction()).performClick()
        block()
    }

    /** The act page that a tap opened shows [artist] (the empty page shows no name). */
    private fun assertActPage(artist: String) {
        // Waits up to 20 000 ms for the calendar button, which marks the act page. The "Nicht mehr
        // im Line-up" text must be absent, so a page that found no act fails here.
        compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("In den Kalender")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Nicht mehr im Line-up").assertDoesNotExist()
        assertTrue(compose.onAllNodesWithText(artist).fetchSemanticsNodes().isNotEmpty())
    }

    /** An artist's card in the grid (its name is the card's description). */
    private fun card(artist: String) = compose.onNodeWithContentDescription(artist, substring = true)

    @Test
    fun artistGridFiltersBySearchGenreAndFavourites() {
        val groups = data.store.artists()
        val first = groups.first()
        val genre = first.genres.first()
        // other is the first group lacking first's genre, so filtering by that genre must hide it.
        // first() throws if every group shares the genre.
        val other = groups.first { genre !in it.genres }
        show {

        compose.onNodeWithContentDescription("Künstler suchen").performClick()
        // Searching for other's name leaves only matching cards, so first's card disappears.
        compose.onNode(hasSetTextAction()).performTextInput(other.artist)
        card(other.artist).assertExists()
        card(first.artist).assertDoesNotExist()
        compose.onNodeWithContentDescription("Suche schließen").performClick()

        // onFirst takes the first node bearing the genre text when several nodes show it.
        compose.onAllNodesWithText(genre).onFirst().performClick()
        card(first.artist).assertExists()
        card(other.artist).assertDoesNotExist()
        compose.onNodeWithText("Alle Genres").performClick()

        // the first card's star, then the favourites-only filter
        compose.onAllNodesWithContentDescription("Favorit").onFirst().performClick()
        // isFavorite is asked about the whole group, which the star on its card marked.
        assertTrue(data.store.isFavorite(first))
        compose.onNodeWithContentDescription("Nur Favoriten").performClick()
        card(first.artist).assertExists()
        card(other.artist).assertDoesNotExist()

        compose.onNodeWithContentDescription("Künstler suchen").performClick()
        // A query that no artist name contains empties the grid and shows "Keine Künstler".
        compose.onNode(hasSetTextAction()).performTextInput("zzzz")
        compose.onNodeWithText("Keine Künstler").assertExists()
        compose.onNodeWithContentDescription("Suche schließen").performClick()

        card(first.artist).performClick()
        assertActPage(first.artist)
        }
    }

    @Test
    fun dayScheduleShowsOneDayInRunningOrder() {
        val store = data.store
        val day = store.days.last()
        val acts = store.entries(day.id)
        // An entry by an artist who plays nowhere on the chosen day, so its name must not appear
        // on that day's plan. first throws if every artist plays that day.
        val elsewhere = store.timetable.first { e -> acts.none { it.artistId == e.artistId } }
        show {
        compose.onNodeWithText("Tagesplan").performClick()
        compose.onNodeWithText(day.dayMonth).performClick()

        // Running order is checked through layout: the first act's text must sit above the
        // second's in root coordinates. The day needs at least two acts.
        val tops = acts.take(2).map { compose.onNodeWithText(it.artist).getBoundsInRoot().top }
        assertTrue(tops[0] < tops[1])
        compose.onNodeWithText(elsewhere.artist).assertDoesNotExist()
        compose.onNodeWithText(acts[1].artist).performClick()
        assertActPage(acts[1].artist)
        }
    }

    @Test
    fun timelinePutsOverlappingActsInLanesAndKeepsAnUntimedStageOneRowHigh() {
        show {
        compose.onNodeWithText("Zeitstrahl").performClick()
        // 07.08. is the day both extra acts were placed on.
        compose.onNodeWithText("07.08.").performClick()

        // positions in dp (unclipped: the second block lies beyond the visible hours)
        fun top(text: String) = with(compose.density) { compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y.toDp().value }
        // Echo Echo overlaps Fuchs & Elster, so it takes a second lane exactly one RowHeight
        // lower, within 0.5 dp.
        assertEquals(RowHeight.value, top("Echo Echo") - top("Fuchs & Elster"), 0.5f)
        // stage rows: Haupt (untimed act only) one lane, See two lanes, Wald one lane; 8 dp apart
        assertEquals(RowHeight.value + 8, top("See") - top("Haupt"), 0.5f)
        // See's two lanes push Wald down by 2 × RowHeight plus the 8 dp gap.
        assertEquals(2 * RowHeight.value + 8, top("Wald") - top("See"), 0.5f)
        // performScrollTo brings the block into view before the tap, since it lies outside the
        // visible hours.
        compose.onNodeWithText("Echo Echo").performScrollTo().performClick()
        assertActPage("Echo Echo")
        }
    }
}
