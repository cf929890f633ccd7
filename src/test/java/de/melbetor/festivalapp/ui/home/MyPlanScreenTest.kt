/*
 * Renders MyPlanScreen on its own through show, not via MainActivity, with four favourites, one of
 * them undated. Day headings must run top to bottom in order, and each act must sit below its
 * heading and above the next one. Tapping an act must pass its artistId to onOpenAct. The rules
 * run in order: host first, then the activity registration, then the compose rule that launches
 * that activity.
 */
package de.melbetor.festivalapp.ui.home

import android.app.Application
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onAllNodesWithText
import de.melbetor.festivalapp.data.StandInHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MyPlanScreenTest {
    @get:Rule(order = 0) val host = StandInHost()
    @get:Rule(order = 1) val activity = ComposeHostActivity()
    @get:Rule(order = 2) val compose = createComposeRule()

    @Test
    fun favouritesGroupedByDay_andAnUndatedEntryUnderItsOwnHeading() {
        // The inserted t10 has no start or end, so it must fall under "Termin folgt", after every
        // dated day.
        host.edit(
            "program.json",
            "\"timetable\": [" to "\"timetable\": [{\"id\": \"t10\", \"artist\": \"Überraschungsgast\", \"artistId\": \"a9\"},",
        )
        val store = host.loadedStore()
        for (id in listOf("t10", "t4", "t2", "t6")) store.toggleFavorite(store.timetable.first { it.id == id })
        val opened = mutableListOf<String>()
        compose.show(store) { MyPlanScreen(onOpenAct = { opened += it }, onBack = {}) }

        val headings = listOf("Donnerstag 05.08.", "Freitag 06.08.", "Samstag 07.08.", "Termin folgt")
        val tops = headings.map { compose.onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
        // Headings measured by their top edge must already be in ascending order.
        assertEquals(tops.sorted(), tops)
        val acts = listOf("Die Roten Kraniche", "Blechschaden", "Mira Sand", "Überraschungsgast")
        acts.forEachIndexed { i, act ->
            val top = compose.onNodeWithText(act).fetchSemanticsNode().boundsInRoot.top
            // The last heading has no upper bound, so only top > tops[i] is checked for the
            // undated act.
            assertTrue(act, top > tops[i] && (i == tops.lastIndex || top < tops[i + 1]))
        }
        // Each of the four groups holds one favourite, so its count label reads "1 Auftritte".
        assertEquals(4, compose.onAllNodesWithText("1 Auftritte").fetchSemanticsNodes().size)
        compose.onNodeWithText("Überraschungsgast").performClick()
        assertEquals(listOf("a9"), opened)
    }
}
