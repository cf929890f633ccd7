/*
 * Exercises the info tab's sub-pages in MainActivity on a store filled by loadedStore. A FAQ
 * category leads to a topic, and its browser button, see-also chip and inline link are each
 * followed. The settings switches are checked against the AlarmManager shadow and against the
 * telemetry keys in SharedPreferences. openInfoTab launches the activity, taps "Infos" and waits
 * until that tab is selected before running the block.
 */
package de.melbetor.festivalapp.ui.info

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import de.melbetor.festivalapp.MainActivity
import de.melbetor.festivalapp.StandIns
import de.melbetor.festivalapp.app
import de.melbetor.festivalapp.awaitText
import de.melbetor.festivalapp.data.telemetry.Telemetry
import de.melbetor.festivalapp.loadedStore
import de.melbetor.festivalapp.mainIntent
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** FAQ category and topic pages and the settings page, opened from the info tab in MainActivity. */
@RunWith(RobolectricTestRunner::class)
// Real graphics: a finger tap finds an in-text link by its drawn outline.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InfoPagesTest {
    @get:Rule val standIns = StandIns()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * A tab counts as selected when any node carries both its label and the selected state; this
     * is the wait condition after every tab switch.
     */
    private fun tabSelected(label: String) =
        compose.onAllNodes(hasText(label) and isSelected()).fetchSemanticsNodes().isNotEmpty()

    private fun openInfoTab(block: (ActivityScenario<MainActivity>) -> Unit) =
        ActivityScenario.launch<MainActivity>(mainIntent()).use { scenario ->
            compose.awaitText("Start")
            compose.onNode(hasText("Infos") and hasClickAction()).performClick()
            compose.waitUntil(10_000) { tabSelected("Infos") }
            block(scenario)
        }

    @Test
    fun categoryPageOpensTopicWithLinks() {
        loadedStore()
        openInfoTab { scenario ->
            compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("Auf dem Gelände"))
            compose.onNodeWithText("Auf dem Gelände").performClick()
            compose.onNodeWithText("Trinkwasser").assertExists()
            compose.onNodeWithText("Bändchen").performClick()
            compose.onNodeWithText("Das Bändchen bleibt bis Sonntag am Handgelenk.").assertExists()
            // Open in browser: the second button of the bar, after back.
            compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))[1].performClick()
            val view = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals("https://www.festival.example/info/baendchen", view.dataString)
            // The "see also" chip and the body link both route to the map tab inside the app.
            compose.onNodeWithText("Zum Check-in").performClick()
            compose.waitUntil(10_000) { tabSelected("Gelände") }
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.awaitText("Das Bändchen bleibt bis Sonntag am Handgelenk.")
            // The link is a clickable child that only shows in the unmerged tree, below the text
            // that contains "Check-in".
            compose.onNode(hasClickAction() and hasAnyAncestor(hasText("Check-in", substring = true)), useUnmergedTree = true)
                .performClick()
            compose.waitUntil(10_000) { tabSelected("Gelände") }
        }
    }

    @Test
    fun settingsSwitchRemindersAndStatistics() {
        val store = loadedStore()
        // A missing start is treated as Instant.MIN, so undated acts never match; a start over two
        // hours away keeps a 30-minute reminder in the future.
        val act = store.timetable.first { (it.start ?: Instant.MIN) > Instant.now().plusSeconds(7200) }
        store.toggleFavorite(act)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Gives the minutes between the act's start and the only scheduled alarm, for example a
        // 20:00 start and a 19:30 alarm give 30; single() fails if there are zero or several
        // alarms.
        fun alarmLead() = (act.start!!.toEpochMilli() - alarms.scheduledAlarms.single().triggerAtMs) / 60_000
        assertEquals(30L, alarmLead())
        val prefs = app.getSharedPreferences("melbetor", Context.MODE_PRIVATE)
        // Pending telemetry counts are the keys with the prefix melbetor.telemetry. in the
        // "melbetor" preferences.
        fun pendingCounts() = prefs.all.keys.filter { it.startsWith("melbetor.telemetry.") }
        openInfoTab {
            // Launching the app has already counted something, so at least one key exists before
            // the switch is turned off.
            assertTrue(pendingCounts().isNotEmpty())
            compose.onNodeWithContentDescription("Einstellungen").performClick()
            // Toggles are matched in tree order: index 0 is reminders and index 1 is statistics.
            val reminders = compose.onAllNodes(isToggleable())[0]
            reminders.performClick()
            // Turning reminders off cancels the alarm; turning them back on schedules it again at
            // the default 30-minute lead.
            assertTrue(alarms.scheduledAlarms.isEmpty())
            reminders.performClick()
            assertEquals(30L, alarmLead())
            // Picking 15 Min. reschedules the same act's single alarm at the shorter lead.
            compose.onNodeWithText("15 Min.").performClick()
            assertEquals(15L, alarmLead())

            compose.onAllNodes(isToggleable())[1].performClick()
            assertFalse(Telemetry.isEnabled())
            // Turning statistics off deletes the pending counts, and a count() made afterwards
            // must store nothing.
            assertTrue(pendingCounts().isEmpty())
            Telemetry.count("awareness.open")
            assertTrue(pendingCounts().isEmpty())
        }
    }
}
