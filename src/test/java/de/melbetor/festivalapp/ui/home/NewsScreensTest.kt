/*
 * Opens the news list from MainActivity's start tab and checks read state and in-text links. One
 * item's publish time is moved to one hour ahead, and exactly one row must then carry an unread
 * description. Opening that article, following its inline link to an act page and backing out
 * twice must leave no unread row.
 */
package de.melbetor.festivalapp.ui.home

import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import de.melbetor.festivalapp.MainActivity
import de.melbetor.festivalapp.awaitText
import de.melbetor.festivalapp.data.StandInHost
import de.melbetor.festivalapp.loadedStore
import de.melbetor.festivalapp.mainIntent
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** All news and one article as MainActivity joins them, from the start tab's "Alle News". */
@RunWith(RobolectricTestRunner::class)
// Real graphics: a finger tap finds an in-text link by its drawn outline.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NewsScreensTest {
    @get:Rule(order = 0) val host = StandInHost()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun unreadMarkInTheList_andAnArticleWithAWorkingInTextLink() {
        // Only news published after the install can be unread: one item comes in later.
        host.edit("news.json", "2026-11-20T09:00:00Z" to hoursFromNow(1))
        // The edit must come before loadedStore, because the content is read during that load.
        loadedStore()
        ActivityScenario.launch<MainActivity>(mainIntent()).use {
            compose.awaitText("News")
            compose.onNode(hasScrollAction()).performScrollToNode(hasText("Alle News"))
            compose.onNodeWithText("Alle News").performClick()
            // The back button appearing is the sign that the list page has opened.
            compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("Zurück")).fetchSemanticsNodes().isNotEmpty() }
            compose.waitForIdle()
            // The substring match counts every row whose description contains "Ungelesen",
            // whatever follows it.
            val unread = hasContentDescription("Ungelesen", substring = true)
            assertEquals(1, compose.onAllNodes(unread).fetchSemanticsNodes().size)
            // The unread row's description starts with "Ungelesen, " and then the title, so this
            // checks that the unread row is the edited item.
            compose.onNodeWithContentDescription("Ungelesen, ", substring = true)
                .assert(hasContentDescription("Das Line-up ist komplett", substring = true))
                .performClick()

            // The in-text link opens the act page (a1's calendar button).
            compose.onNode(hasClickAction() and hasAnyAncestor(hasText("alles über sie auf", substring = true)), useUnmergedTree = true)
                .performClick()
            compose.waitUntil(20_000) { compose.onAllNodes(hasContentDescription("In den Kalender")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("Nicht mehr im Line-up").assertDoesNotExist()
            // The first back goes from the act page to the article; the second goes from the
            // article to the list.
            compose.onNodeWithContentDescription("Zurück").performClick()
            compose.awaitText("News")
            compose.onNodeWithContentDescription("Zurück").performClick()
            compose.awaitText("Alle News")
            // Opening the article marked it read, so the list now has no unread rows.
            assertEquals(0, compose.onAllNodes(unread).fetchSemanticsNodes().size)
        }
    }
}
