package de.melbetor.festivalapp.ui.lineup

import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LineUpScreenTest {
    @get:Rule val data = StoreFromBackend()
    @get:Rule val compose = createComposeRule()
    private val opened = mutableListOf<String>()

    private fun show() = compose.setContent { data.Provide { LineUpScreen { opened += it } } }

    /** An artist's card in the grid (its name is the card's description). */
    private fun card(artist: String) = compose.onNodeWithContentDescription(artist, substring = true)

    @Test
    fun artistGridFiltersBySearchGenreAndFavourites() {
        val groups = data.store.artists()
        val first = groups.first()
        val genre = first.genres.first()
        val other = groups.first { genre !in it.genres }
        show()

        compose.onNodeWithContentDescription("Künstler suchen").performClick()
        compose.onNode(hasSetTextAction()).performTextInput(other.artist)
        card(other.artist).assertExists()
        card(first.artist).assertDoesNotExist()
        compose.onNodeWithContentDescription("Suche schließen").performClick()

        compose.onAllNodesWithText(genre).onFirst().performClick()
        card(first.artist).assertExists()
        card(other.artist).assertDoesNotExist()
        compose.onNodeWithText("Alle Genres").performClick()

        // the first card's star, then the favourites-only filter
        compose.onAllNodesWithContentDescription("Favorit").onFirst().performClick()
        assertTrue(data.store.isFavorite(first))
        compose.onNodeWithContentDescription("Nur Favoriten").performClick()
        card(first.artist).assertExists()
        card(other.artist).assertDoesNotExist()
        card(first.artist).performClick()
        assertEquals(listOf(first.artistId), opened)

        compose.onNodeWithContentDescription("Künstler suchen").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("zzzz")
        compose.onNodeWithText("Keine Künstler").assertExists()
    }

    @Test
    fun dayScheduleShowsOneDayInRunningOrder() {
        val store = data.store
        val day = store.days.last()
        val acts = store.entries(day.id)
        val elsewhere = store.timetable.first { e -> acts.none { it.artistId == e.artistId } }
        show()
        compose.onNodeWithText("Tagesplan").performClick()
        compose.onNodeWithText(day.dayMonth).performClick()

        val tops = acts.take(2).map { compose.onNodeWithText(it.artist).getBoundsInRoot().top }
        assertTrue(tops[0] < tops[1])
        compose.onNodeWithText(elsewhere.artist).assertDoesNotExist()
        compose.onNodeWithText(acts[1].artist).performClick()
        assertEquals(listOf(acts[1].artistId), opened)
    }
}
