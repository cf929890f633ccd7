/*
 * Opens an act's page from MainActivity's line-up grid and checks its actions through
 * Robolectric's shadow application and a content provider registered under
 * CalendarContract.AUTHORITY. openFromGrid takes the first artist group of the loaded store, which
 * must have two performances. It launches the activity, taps the Line-Up tab and then the card,
 * and runs the test body with the group while the activity is open. The calendar tests call
 * calendar() first to grant permissions and install the provider, optionally with one primary
 * calendar. count and titles read the provider back through the app's contentResolver.
 */
package de.melbetor.festivalapp.ui.lineup

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import de.melbetor.festivalapp.MainActivity
import de.melbetor.festivalapp.StandIns
import de.melbetor.festivalapp.app
import de.melbetor.festivalapp.data.model.ArtistGroup
import de.melbetor.festivalapp.loadedStore
import de.melbetor.festivalapp.mainIntent
import de.melbetor.festivalapp.stubs.calendar.CalendarStandInProvider
import de.melbetor.festivalapp.util.CalendarLinkStore
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The act page as MainActivity opens it from the line-up grid: favourite, add to calendar, share as .ics. */
@RunWith(RobolectricTestRunner::class)
class ActDetailScreenTest {
    /**
     * Order 1 sets these rules up before the compose rule, so their state exists before any
     * activity launches.
     */
    @get:Rule(order = 1) val standIns = StandIns()
    @get:Rule(order = 2) val compose = createEmptyComposeRule()

    /** Opens the act with two performances (first in the grid) from the Line-Up tab, then runs [block]. */
    private fun openFromGrid(block: (ArtistGroup) -> Unit) {
        val group = loadedStore().artists().first()
        // The favourite test and the .ics test both rely on exactly two performances, so the test
        // stops here if the sample content changes.
        assertEquals(2, group.performances.size)
        ActivityScenario.launch<MainActivity>(mainIntent()).use {
            compose.onNode(hasText("Line-Up") and hasClickAction()).performClick()
            // substring = true matches a description that contains the artist name rather than
            // equalling it.
            compose.onNodeWithContentDescription(group.artist, substring = true).performClick()
            block(group)
        }
    }

    private fun calendar(withOne: Boolean) {
        // Both calendar permissions are granted on the shadow app before the screen reads or
        // writes events.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        // Registers CalendarStandInProvider for CalendarContract.AUTHORITY, so the app's resolver
        // calls for calendars, events and reminders reach it.
        Robolectric.setupContentProvider(CalendarStandInProvider::class.java, CalendarContract.AUTHORITY)
        // Without this insert the provider holds no calendar, which is the case
        // addToCalendarWithoutACalendarSaysSo checks.
        if (withOne) app.contentResolver.insert(
            Calendars.CONTENT_URI,
            ContentValues().apply { put(Calendars.CALENDAR_DISPLAY_NAME, "Privat"); put(Calendars.IS_PRIMARY, 1) },
        )
    }

    /**
     * Counts every row at uri. The !! fails the test if the provider returns a null cursor.
     */
    private fun count(uri: Uri) = app.contentResolver.query(uri, null, null, null, null)!!.use { it.count }

    /**
     * Collects the TITLE column of each event in cursor order. generateSequence ends at the first
     * null, which is what a false moveToNext yields.
     */
    private fun titles() = app.contentResolver.query(Events.CONTENT_URI, arrayOf(Events.TITLE), null, null, null)!!
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    @Test
    fun favouriteTogglesEveryPerformance() {
        openFromGrid { group ->
            compose.onNodeWithContentDescription("Favorit").performClick()
            // The star acts on the whole group: one tap makes every performance a favourite, and
            // the second tap clears them all.
            assertTrue(group.performances.all { app.festivalStore.isFavorite(it) })
            compose.onNodeWithContentDescription("Favorit").performClick()
            assertTrue(group.performances.none { app.festivalStore.isFavorite(it) })
        }
    }

    @Test
    fun addToCalendarInsertsOneEventPerTimedPerformanceAndUpdatesOnTheNextRun() {
        // With one primary calendar present, the screen has a target for its events.
        calendar(withOne = true)
        openFromGrid { group ->
            val timed = group.sorted.filter { it.isCalendarReady }
            // An event of another entry whose id starts with this one's is not taken for it.
            val other = app.contentResolver.insert(Events.CONTENT_URI, ContentValues().apply {
                put(Events.CALENDAR_ID, 1); put(Events.TITLE, "Anderer Auftritt")
                // The marker is built from the first timed performance's id with "2" appended. For
                // an id "a1" this is the marker of "a12", which a prefix match would wrongly take
                // for "a1".
                put(Events.DESCRIPTION, CalendarLinkStore.marker(timed.first().id + "2"))
            })!!
            compose.onNodeWithContentDescription("In den Kalender").performClick()
            compose.onNodeWithText("Im Kalender").assertExists()
            compose.onNodeWithText("OK").performClick()
            // One event per timed performance plus the foreign one. For example, two timed
            // performances give 3 rows, while an untimed performance adds none.
            assertEquals(timed.size + 1, count(Events.CONTENT_URI))
            assertTrue("Anderer Auftritt" in titles())
            // One reminder per written event. The foreign event inserted above has none.
            assertEquals(timed.size, count(Reminders.CONTENT_URI))
            // Snapshot of the titles as first written, to compare against after the edited events
            // are repaired.
            val written = titles()

            // An event edited in the calendar is put right again, not added a second time.
            app.contentResolver.update(
                Events.CONTENT_URI, ContentValues().apply { put(Events.TITLE, "x") }, "_id != ?", arrayOf(other.lastPathSegment),
            )
            // The second run finds its own events again, so the message becomes "Kalender
            // aktualisiert" and no duplicates appear.
            compose.onNodeWithContentDescription("In den Kalender").performClick()
            compose.onNodeWithText("Kalender aktualisiert").assertExists()
            assertEquals(written, titles())
            // An unchanged reminder count shows that the update did not add reminders a second
            // time.
            assertEquals(timed.size, count(Reminders.CONTENT_URI))
        }
    }

    @Test
    fun addToCalendarWithoutACalendarSaysSo() {
        calendar(withOne = false)
        openFromGrid {
            compose.onNodeWithContentDescription("In den Kalender").performClick()
            // Without any calendar the screen shows an error dialog instead of a confirmation.
            compose.onNodeWithText("Hat nicht geklappt").assertExists()
            compose.onNodeWithText("Es ist kein Kalender", substring = true).assertExists()
        }
        // Checked after the activity has closed: nothing was written when no calendar exists.
        assertEquals(0, count(Events.CONTENT_URI))
    }

    @Test
    fun shareAsIcsHandsItsFileToTheShareSheet() {
        openFromGrid { group ->
            compose.onNodeWithContentDescription("Als .ics teilen").performClick()
            // The share button starts a chooser, which the shadow app records instead of launching
            // it.
            val chooser = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND, send.action)
            assertEquals("text/calendar", send.type)
            val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            // The stream URI must come from the app's FileProvider, whose authority is the package
            // name plus ".fileprovider".
            assertEquals("${app.packageName}.fileprovider", uri.authority)
            val ics = File(app.cacheDir, uri.path!!).readText() // cache-path "shared" in xml/file_paths
            // One VEVENT block for each of the group's two performances.
            assertEquals(2, Regex("BEGIN:VEVENT").findAll(ics).count())
            // The calendar name ends with " – " and the artist. Regex.escape stops characters such
            // as "&" or "." in the name from acting as regex syntax.
            assertTrue(Regex("X-WR-CALNAME:.+ – " + Regex.escape(group.artist)).containsMatchIn(ics))
        }
    }
}
