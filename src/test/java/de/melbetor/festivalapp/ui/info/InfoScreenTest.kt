/*
 * Checks the main list of the info tab in MainActivity: the festival card, ticket and social
 * links, FAQ categories, sponsor logos, legal links and the app version. It also covers the
 * empty-FAQ card, rows whose ids collide across lists, keyword search and the three contact
 * actions of the awareness dialog. For tests that need edited data, openInfoTab starts a second
 * BackendStub on a temporary copy of the sample content and points the app at it through the
 * system property. nextView takes the next recorded intent and requires it to be a VIEW.
 */
package de.melbetor.festivalapp.ui.info

import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import de.melbetor.festivalapp.MainActivity
import de.melbetor.festivalapp.StandIns
import de.melbetor.festivalapp.app
import de.melbetor.festivalapp.awaitText
import de.melbetor.festivalapp.data.backend.BackendConfig
import de.melbetor.festivalapp.loadedStore
import de.melbetor.festivalapp.mainIntent
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStub

/** The info tab as MainActivity shows it, filled by the first-launch load from the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class InfoScreenTest {
    @get:Rule val standIns = StandIns()
    @get:Rule val compose = createEmptyComposeRule()

    /** Loads the store (from a copy of the sample content changed by [edit], if given) and opens the info tab. */
    private fun openInfoTab(edit: ((File) -> Unit)? = null, block: () -> Unit) {
        // Without an edit, no extra stub starts and backend stays null, so the load goes wherever
        // the rule pointed the app.
        val backend = edit?.let {
            val dir = Files.createTempDirectory("content").toFile()
            BackendStub.DEFAULT_CONTENT_DIR.copyRecursively(dir)
            edit(dir)
            // The property is set before loadedStore, so the load reads the edited copy from this
            // stub.
            BackendStub.start(contentDir = dir).also { System.setProperty(BackendConfig.LOCAL_OVERRIDE_PROPERTY, it.baseUrl) }
        }
        try {
            loadedStore()
            ActivityScenario.launch<MainActivity>(mainIntent()).use {
                compose.awaitText("Start")
                compose.onNode(hasText("Infos") and hasClickAction()).performClick()
                compose.waitUntil(10_000) { compose.onAllNodes(hasText("Infos") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
                block()
            }
        } finally {
            // The finally block stops the extra stub even when an assertion fails; ?. makes it do
            // nothing when there was no edit.
            backend?.stop()
        }
    }

    /**
     * Scrolls the single lazy list until a node with the text is composed, then returns that node;
     * substring applies to both the scroll and the lookup.
     */
    private fun scrollTo(text: String, substring: Boolean = false): SemanticsNodeInteraction {
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text, substring))
        return compose.onNodeWithText(text, substring)
    }

    /**
     * Unlike StandInHost.edit, this has no check: if old is absent, the file is written back
     * unchanged.
     */
    private fun File.replace(file: String, old: String, new: String) =
        File(this, file).run { writeText(readText().replace(old, new)) }

    private fun nextView(): String {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        return intent.dataString!!
    }

    @Test
    fun showsFestivalFaqSponsorsAndLinks() = openInfoTab {
        // The card's heading carries the content's year, as its date range does.
        compose.onAllNodesWithText("2027", substring = true).assertCountEquals(2)
        compose.onNodeWithText("05.–07. August 2027").assertExists()
        scrollTo("Tickets & Merch").performClick()
        assertEquals("https://tickets.festival.example", nextView())
        // performScrollToNode fails if any of the categories is missing, so scrolling alone
        // asserts that all four are present.
        for (category in listOf("Anreise", "Auf dem Gelände", "Sicherheit", "Fundsachen")) scrollTo(category)
        scrollTo("Sponsoren & Partner")
        // Sponsor logos load asynchronously, so the test waits up to 10 s for one logo's
        // description.
        compose.waitUntil(10_000) {
            compose.onAllNodes(hasContentDescription("Radio Welle Nord")).fetchSemanticsNodes().isNotEmpty()
        }
        scrollTo("Instagram").performClick()
        assertEquals("https://instagram.example/inselfest", nextView())
        scrollTo("Datenschutz").performClick()
        assertEquals("https://www.festival.example/datenschutz", nextView())
        // substring is needed because the version shows inside a longer text.
        scrollTo("1.0.0 (1)", substring = true)
    }

    @Test
    fun emptyFaqShowsNotLoadedCard() = openInfoTab({ dir ->
        File(dir, "faq.json").writeText("""{"version": 1, "categories": [], "uncategorized": []}""")
    }) {
        scrollTo("Infos noch nicht geladen")
        compose.onNodeWithText("Anreise").assertDoesNotExist()
    }

    @Test
    fun equalIdsInDifferentListsShowBothRows() = openInfoTab({ dir ->
        // A topic and a legal link share the id of a category.
        dir.replace("faq.json", "\"id\": \"fundsachen\"", "\"id\": \"anreise\"")
        dir.replace("settings.json", "\"id\": \"l-imprint\"", "\"id\": \"anreise\"")
    }) {
        scrollTo("Anreise")
        scrollTo("Fundsachen")
        scrollTo("Impressum")
        compose.onNodeWithContentDescription("Infos & FAQ durchsuchen").performClick()
        scrollTo("Anreise")
        scrollTo("Fundsachen")
    }

    @Test
    fun searchFindsTopicsByKeyword() = openInfoTab {
        compose.onNodeWithContentDescription("Infos & FAQ durchsuchen").performClick()
        // Leading and trailing spaces and lowercase input must still find the topic by keyword, so
        // the search has to trim the query and ignore case.
        compose.onNode(hasSetTextAction()).performTextReplacement("  shuttle ")
        compose.onNodeWithText("Bus & Bahn").assertExists()
        compose.onNodeWithText("Parken").assertDoesNotExist()
        compose.onNode(hasSetTextAction()).performTextReplacement("Schnorchel")
        compose.onNodeWithText("Keine Treffer für \u201ESchnorchel\u201C").assertExists()
        compose.onNodeWithText("Bus & Bahn").assertDoesNotExist()
    }

    @Test
    fun awarenessDialogCallsMessagesAndMails() = openInfoTab {
        for ((action, target) in listOf(
            "Anrufen" to "tel:01700000000",
            "WhatsApp" to "https://wa.me/491700000000",
            "E-Mail" to "mailto:awareness@festival.example",
        )) {
            // The dialog is reopened on each round, because choosing an action closes it, as the
            // check at the end of the loop requires.
            scrollTo("awareness:crew").performClick()
            compose.onNodeWithText(action).performClick()
            assertEquals(target, nextView())
            compose.onNodeWithText(action).assertDoesNotExist()
        }
    }
}
