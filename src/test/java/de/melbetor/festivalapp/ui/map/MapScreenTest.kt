/*
 * Renders MapScreen directly in a bare ComponentActivity, with the FestivalStore supplied through
 * LocalFestivalStore. Each test starts a BackendStub, points BackendConfig's override property at
 * it and creates a fresh store. load runs the store's bootstrap and the venue plan download, and
 * show sets the content and waits for idle. Markers are found by descriptions that start with the
 * name and a comma. Taps on the map advance the main clock so the canvas routes them. Native
 * graphics mode lets captureToImage return rendered pixels for the colour checks.
 */
package de.melbetor.festivalapp.ui.map

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.graphics.Path
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import de.melbetor.festivalapp.data.FestivalStore
import de.melbetor.festivalapp.data.backend.BackendConfig
import de.melbetor.festivalapp.data.map.VenueCamera
import de.melbetor.festivalapp.data.map.VenuePlanStore
import de.melbetor.festivalapp.data.map.VenueProjector
import de.melbetor.festivalapp.data.model.UserPlaceCategory
import de.melbetor.festivalapp.data.model.VenueGeo
import de.melbetor.festivalapp.ui.LocalFestivalStore
import de.melbetor.festivalapp.ui.map.vector.ClipScratch
import de.melbetor.festivalapp.ui.map.vector.traceClipped
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.backend.BackendStub

/** The map tab through MapScreen, with map content and venue plan from the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapScreenTest {
    /**
     * Not a rule by itself: the RuleChain below wraps it, so the activity registration happens
     * first.
     */
    val compose = createAndroidComposeRule<ComponentActivity>()

    // The app manifest does not list the host activity of the compose rule; register it first.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule { base, _ ->
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        // context is declared below but is already set when this runs, because JUnit applies rules
        // only after the test instance is built. Returning base unchanged adds no other behaviour.
        base
    }.around(compose)

    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var backend: BackendStub
    private lateinit var store: FestivalStore

    @Before
    fun setUp() {
        backend = BackendStub.start()
        System.setProperty(BackendConfig.LOCAL_OVERRIDE_PROPERTY, backend.baseUrl)
        // The venue plan store is initialised with the context before the FestivalStore is
        // created.
        VenuePlanStore.initialize(context)
        store = FestivalStore(context)
    }

    @After
    fun tearDown() {
        // Clearing the property stops later tests from reaching this now-stopped backend.
        System.clearProperty(BackendConfig.LOCAL_OVERRIDE_PROPERTY)
        backend.stop()
    }

    /**
     * Blocks the test thread until both the store's content and the venue plan are loaded, so show
     * draws them. withoutPlanThePlaceholderShows skips this.
     */
    private fun load() = runBlocking {
        store.bootstrap()
        VenuePlanStore.download()
    }

    private fun show(content: @Composable () -> Unit = { MapScreen() }) {
        // The store is provided through LocalFestivalStore rather than the activity, so MapScreen
        // reads this test's instance.
        compose.setContent { CompositionLocalProvider(LocalFestivalStore provides store) { content() } }
        compose.waitForIdle()
    }

    private fun openSearch(query: String) {
        compose.onNodeWithText("Bühne, Sanitär, Camping …").performClick()
        compose.onNode(hasSetTextAction()).performTextInput(query)
    }

    /** A finger tap on the map's overlay: the canvas routes it once its double-tap wait is over. */
    private fun SemanticsNodeInteraction.tap() {
        performClick()
        compose.mainClock.advanceTimeBy(500)
    }

    private fun marker(name: String) = compose.onNodeWithContentDescription("$name,", substring = true)

    @Test
    fun planDrawsAreasRoadsLabelsAndObjects() {
        load()
        show()
        // The service group's markers leave the stage objects uncovered.
        compose.onNodeWithText("Service").performClick()
        val bitmap = compose.onRoot().captureToImage().asAndroidBitmap()
        val colors = HashMap<Int, Int>()
        for (y in 0 until bitmap.height) for (x in 0 until bitmap.width) {
            // Masking off alpha keys the histogram by RGB alone.
            val c = bitmap.getPixel(x, y) and 0xFFFFFF
            colors[c] = (colors[c] ?: 0) + 1
        }
        // Sums the pixel counts of all colours whose red, green and blue channels pass test.
        fun count(test: (Int, Int, Int) -> Boolean) =
            colors.entries.filter { (c, _) -> test(c shr 16 and 0xFF, c shr 8 and 0xFF, c and 0xFF) }.sumOf { it.value }
        // Plan layers in the dark palette: water, wood, road fill, label ink.
        for (c in listOf(0x143848, 0x1F3325, 0x4A515C, 0xC9D2DD)) {
            // Each listed colour must cover more than three pixels.
            assertTrue("colour %06x".format(c), (colors[c] ?: 0) > 3)
        }
        // The festival area's red outline and the orange tent object.
        assertTrue(count { r, g, b -> r > 150 && g < 60 && b < 60 } > 50)
        // Orange: red above 120, green between 70 and red minus 30, and blue more than 30 below
        // green. For example, (200, 120, 40) passes.
        assertTrue(count { r, g, b -> r > 120 && g in 70..(r - 30) && b < g - 30 } > 8)
    }

    @Test
    fun searchSelectsPointFiltersByGroupAndHighlightsArea() {
        load()
        // A wide viewport, where the camping label shows once the camera is on its area.
        show { Box(Modifier.size(400.dp, 300.dp)) { MapScreen() } }
        // The prefix "Notf" is enough to list the "Notfall" group as a result.
        openSearch("Notf")
        compose.onNodeWithText("Notfall").performClick()
        // Picking a group result selects that group's chip.
        compose.onNodeWithText("Notfall").assertIsSelected()

        // Zoomed out the camping label is hidden; the area result moves the camera onto it.
        compose.onNodeWithContentDescription("Zeltplatz").assertDoesNotExist()
        openSearch("Zeltp")
        compose.onNodeWithText("Zeltplatz").performClick()
        // waitForIdle lets the camera move onto the area finish before the label is looked up.
        compose.waitForIdle()
        // A finger tap on the label opens the area's sheet.
        compose.onNodeWithContentDescription("Zeltplatz").tap()
        compose.onNodeWithText("Fläche ·", substring = true).assertIsDisplayed()
        // Back closes the area sheet so that the search field is reachable again.
        Espresso.pressBack()

        openSearch("Sanität")
        compose.onNodeWithText("Sanitätsdienst").performClick()
        // The point's sheet is expected to show its group and name joined by " · ".
        compose.onNodeWithText("Notfall · Sanitätsdienst").assertIsDisplayed()
    }

    @Test
    fun groupFilterHidesOtherPointsAndATappedMarkerOpensItsSheet() {
        load()
        show()
        marker("Foodcourt").assertExists()
        // The "Bühnen" group keeps stage markers and hides all the others.
        compose.onNodeWithText("Bühnen").performClick()
        marker("Hauptbühne").assertExists()
        marker("Waldbühne").assertExists()
        marker("Foodcourt").assertDoesNotExist()
        marker("Sanitätsdienst").assertDoesNotExist()
        marker("Hauptbühne").tap()
        compose.onNodeWithText("Die große Bühne in der Mitte der Insel.").assertIsDisplayed()
    }

    @Test
    fun addPlaceThroughCrosshairPersistsAndDeleteRemovesItWithItsFavorite() {
        load()
        show()
        compose.onNodeWithContentDescription("Eigenen Ort hinzufügen").performClick()
        // The crosshair mode shows its hint before a place can be added.
        compose.onNodeWithText("Schiebe die Karte", substring = true).assertIsDisplayed()
        compose.onNodeWithText("Hier hinzufügen").performClick()
        // Text replacement overwrites whatever name the field starts with.
        compose.onNode(hasSetTextAction()).performTextReplacement("Unser Zelt")
        compose.onNodeWithText("Sichern").performClick()
        compose.waitForIdle()

        // A new FestivalStore on the same context reads what was persisted, so this checks storage
        // and not just the in-memory store. single() fails unless exactly one place exists.
        val place = FestivalStore(context).userPlaces.single()
        assertEquals("Unser Zelt", place.name)
        assertEquals(UserPlaceCategory.ownCamp, place.category)
        // The added place must lie within VenueGeo.MAX_USER_DISTANCE of the venue.
        assertTrue(VenueGeo.distanceFrom(place.latitude, place.longitude) < VenueGeo.MAX_USER_DISTANCE)

        marker("Unser Zelt").tap()
        compose.onNodeWithContentDescription("Als Favorit merken").performClick()
        // The favourite is checked on the store the screen uses.
        assertTrue(store.isFavoritePlace(place.id))
        compose.onNodeWithText("Ort löschen").performClick()
        compose.waitForIdle()
        marker("Unser Zelt").assertDoesNotExist()
        // A reloaded store shows that deleting removed both the place and its favourite mark.
        val reloaded = FestivalStore(context)
        assertTrue(reloaded.userPlaces.isEmpty())
        assertFalse(reloaded.isFavoritePlace(place.id))
    }

    @Test
    fun aPinchWithAStillCentroidZoomsIn() {
        load()
        show()
        // The vector between the two stage markers' centres, whose length grows as the map zooms
        // in.
        fun gap() = marker("Hauptbühne").fetchSemanticsNode().boundsInRoot.center -
            marker("Waldbühne").fetchSemanticsNode().boundsInRoot.center
        val before = gap().getDistance()
        compose.onRoot().performTouchInput {
            // The fingers start 40 px either side of the centre and end 80 px out. The centroid
            // stays put while the spread doubles.
            pinch(center - Offset(40f, 0f), center - Offset(80f, 0f), center + Offset(40f, 0f), center + Offset(80f, 0f))
        }
        compose.waitForIdle()
        // The markers' screen distance must grow by more than 20 %.
        assertTrue("${gap().getDistance()} vs $before", gap().getDistance() > before * 1.2f)
    }

    @Test
    fun aRingCrossingTheNearPlaneOnEveryEdgeIsTraced() {
        // Tilted camera; the ring's 600 vertices alternate in front of and beyond the near plane.
        val projector = VenueProjector(VenueCamera(lon = 10.0, lat = 51.0, zoom = 16.0, pitch = 1.0), 400.0, 300.0)
        val beyond = 2 * projector.planeLimit / projector.world
        // The 1200 numbers form 600 x,y pairs. x moves away from centerX by i·1e-7, and y
        // alternates by pair: pair 0 at centerY, pair 1 at centerY + beyond, pair 2 at centerY
        // again.
        val pts = DoubleArray(1200) { i ->
            if (i % 2 == 0) projector.centerX + i * 1e-7 else projector.centerY + if (i / 2 % 2 == 0) 0.0 else beyond
        }
        val path = Path()
        // close = true traces the ring as a closed loop, and a fresh ClipScratch gives the clipper
        // its working buffers.
        traceClipped(pts, path, close = true, projector, ClipScratch())
        // A non-empty path shows that clipping kept segments even though every edge crosses the
        // plane.
        assertFalse(path.isEmpty)
    }

    @Test
    fun withoutPlanThePlaceholderShows() {
        // Without load no plan exists, so the screen falls back to its placeholder text.
        show()
        compose.onNodeWithText("Geländeplan nicht verfügbar").assertIsDisplayed()
    }
}
