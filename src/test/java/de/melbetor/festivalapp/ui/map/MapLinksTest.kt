/*
 * Checks that MainActivity routes map links to the map tab or to the place import sheet. The first
 * test opens a link to point p-wald. It expects the map tab selected, the point's name shown and
 * the store's pendingMapPointId cleared. The second test shares a user place from the map and
 * takes the link text from the chooser's send intent. It then launches the activity again with
 * that link and saves the place as an imported copy.
 */
package de.melbetor.festivalapp.ui.map

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import de.melbetor.festivalapp.MainActivity
import de.melbetor.festivalapp.StandIns
import de.melbetor.festivalapp.app
import de.melbetor.festivalapp.awaitText
import de.melbetor.festivalapp.data.model.UserPlaceCategory
import de.melbetor.festivalapp.loadedStore
import de.melbetor.festivalapp.mainIntent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Map links as MainActivity routes them, onto the map tab and the import sheet. */
@RunWith(RobolectricTestRunner::class)
class MapLinksTest {
    @get:Rule val standIns = StandIns()
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Waits up to 10 000 ms until the "Gelände" tab is selected, which is how both tests know the
     * map tab is showing.
     */
    private fun awaitMapTab() =
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Gelände") and isSelected()).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun mapLinkSelectsItsPoint() {
        val store = loadedStore()
        ActivityScenario.launch<MainActivity>(mainIntent("melbetor://map/p-wald")).use {
            awaitMapTab()
            compose.awaitText("Waldbühne")
            compose.onNodeWithText("Waldbühne").assertIsDisplayed()
            // The pending point id is null once the activity has consumed the point the link asked
            // for.
            assertNull(store.pendingMapPointId)
        }
    }

    @Test
    fun sharedPlaceLinkRoundTripsIntoImportSheet() {
        val store = loadedStore()
        // The test adds a place first, so the map has a marker to share. The import later makes it
        // the first of two.
        val own = store.addUserPlace("Zelt von Kim", UserPlaceCategory.friendsCamp, 51.1951, 10.0563)
        val link = ActivityScenario.launch<MainActivity>(mainIntent()).use {
            compose.awaitText("Start")
            compose.onNode(hasText("Gelände") and hasClickAction()).performClick()
            awaitMapTab()
            // Marker descriptions start with the place name followed by a comma, hence the
            // substring match on "name,".
            compose.onNode(hasContentDescription("Zelt von Kim,", substring = true))
                .performClick()
            // The map's canvas routes the tap once its double-tap wait is over.
            compose.mainClock.advanceTimeBy(500)
            compose.onNodeWithText("Standort teilen").performClick()
            // The shadow app records the chooser that "Standort teilen" starts.
            val chooser = shadowOf(app).nextStartedActivity
            // The shared text of the wrapped send intent becomes the value of the use block and so
            // the link for the second launch.
            chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        }
        ActivityScenario.launch<MainActivity>(mainIntent(link)).use {
            // Opening the activity with the shared link shows the import sheet, whose "Sichern"
            // button the test waits for.
            compose.awaitText("Sichern")
            compose.onNode(hasSetTextAction() and hasText("Zelt von Kim")).assertExists()
            compose.onNodeWithText("Freunde-Camp").assertIsSelected()
            compose.onNodeWithText("Sichern").performClick()
            // waitForIdle lets the sheet close after saving before its button is checked to be
            // gone.
            compose.waitForIdle()
            compose.onNodeWithText("Sichern").assertDoesNotExist()
        }
        // The own place plus the imported copy, which is appended last.
        assertEquals(2, store.userPlaces.size)
        val imported = store.userPlaces.last()
        assertEquals(own.name, imported.name)
        assertEquals(UserPlaceCategory.friendsCamp, imported.category)
        // Coordinates must survive the link round trip to within 1e-6 degrees.
        assertEquals(own.latitude, imported.latitude, 1e-6)
        assertEquals(own.longitude, imported.longitude, 1e-6)
    }
}
