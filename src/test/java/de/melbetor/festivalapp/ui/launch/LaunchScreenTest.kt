package de.melbetor.festivalapp.ui.launch

import android.app.Application
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import de.melbetor.festivalapp.data.FestivalStore
import de.melbetor.festivalapp.data.LaunchProgress
import de.melbetor.festivalapp.data.StandInHost
import de.melbetor.festivalapp.loadLaunchData
import de.melbetor.festivalapp.ui.home.ComposeHostActivity
import de.melbetor.festivalapp.ui.home.HomeScreen
import de.melbetor.festivalapp.ui.home.show
import java.io.File
import kotlinx.coroutines.launch
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LaunchScreenTest {
    @get:Rule(order = 0) val host = StandInHost()
    @get:Rule(order = 1) val activity = ComposeHostActivity()
    @get:Rule(order = 2) val compose = createComposeRule()

    /** The launch gate as the app's root has it: the launch screen until the store is ready. */
    private fun showLaunch(store: FestivalStore) = compose.show(store) {
        if (!store.isReady) {
            val progress = remember { LaunchProgress() }
            val scope = rememberCoroutineScope()
            LaunchScreen(progress = progress, onRetry = { scope.launch { loadLaunchData(store, progress) } })
        } else {
            HomeScreen(onOpenNews = {}, onOpenAllNews = {}, onOpenAct = {}, onOpenInbox = {}, onOpenMyPlan = {})
        }
    }

    private fun waitForText(text: String) = compose.waitUntil(30_000) {
        compose.onAllNodesWithTextCount(text) > 0
    }

    private fun androidx.compose.ui.test.junit4.ComposeTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().size

    @Test
    fun downloadFillsTheStoreAndShowsTheStartTab() {
        val store = FestivalStore(host.app)
        showLaunch(store)
        compose.onNodeWithText("Jetzt herunterladen", substring = true).performClick()
        waitForText("FESTIVAL 2027")
        assertTrue(store.isReady)
        assertTrue(store.timetable.isNotEmpty())
        compose.onNodeWithText("05.–07. August 2027").assertExists()
    }

    @Test
    fun failingBackendShowsTheRetryMessage_andRetryLoads() {
        val program = File(host.content, "program.json")
        val saved = program.readText()
        program.delete()
        val store = FestivalStore(host.app)
        showLaunch(store)
        compose.onNodeWithText("Jetzt herunterladen", substring = true).performClick()
        waitForText("Erneut versuchen")
        compose.onNodeWithText("Die Inhalte konnten nicht geladen werden", substring = true).assertExists()

        program.writeText(saved)
        compose.onNodeWithText("Erneut versuchen", substring = true).performClick()
        waitForText("FESTIVAL 2027")
        assertTrue(store.isReady)
    }
}
