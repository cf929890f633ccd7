/*
 * Drives MainActivity through a failed first-launch download and a retry. The test deletes
 * program.json from the host's content directory so the download fails, then checks the retry
 * button and the error text. It writes the saved content back and taps retry. Success is seen when
 * the "Start" tab is selected and the app's festivalStore reports ready with a non-empty
 * timetable.
 */
package de.melbetor.festivalapp.ui.launch

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import de.melbetor.festivalapp.MainActivity
import de.melbetor.festivalapp.app
import de.melbetor.festivalapp.awaitText
import de.melbetor.festivalapp.data.StandInHost
import de.melbetor.festivalapp.mainIntent
import de.melbetor.festivalapp.shows
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The first-launch download as MainActivity shows it (the plain download: MainActivityTest). */
@RunWith(RobolectricTestRunner::class)
class LaunchScreenTest {
    /**
     * Order 0 makes the host the outer rule, so its content exists before the compose rule starts
     * and is torn down after it.
     */
    @get:Rule(order = 0) val host = StandInHost()
    @get:Rule(order = 1) val compose = createEmptyComposeRule()

    @Test
    fun failingBackendShowsTheRetryMessage_andRetryLoads() {
        val program = File(host.content, "program.json")
        // The text is read before deleting so the same bytes can be written back for the retry.
        val saved = program.readText()
        program.delete()
        ActivityScenario.launch<MainActivity>(mainIntent()).use {
            compose.awaitText("Jetzt herunterladen")
            compose.onNode(shows("Jetzt herunterladen")).performClick()
            // The failure text appears only once the download attempt has ended, hence the wait of
            // up to 30 000 ms.
            compose.awaitText("Erneut versuchen", 30_000)
            compose.onNodeWithText("Die Inhalte konnten nicht geladen werden", substring = true).assertExists()

            program.writeText(saved)
            compose.onNode(shows("Erneut versuchen")).performClick()
            // A selected "Start" tab shows that the launch screen has handed over to the tabs.
            compose.waitUntil(30_000) { compose.onAllNodes(hasText("Start") and isSelected()).fetchSemanticsNodes().isNotEmpty() }
            assertTrue(app.festivalStore.isReady)
            assertTrue(app.festivalStore.timetable.isNotEmpty())
        }
    }
}
