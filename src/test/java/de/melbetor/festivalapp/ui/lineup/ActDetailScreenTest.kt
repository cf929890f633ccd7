package de.melbetor.festivalapp.ui.lineup

import android.Manifest
import android.app.Application
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.provider.CalendarContract
import android.provider.CalendarContract.Calendars
import android.provider.CalendarContract.Events
import android.provider.CalendarContract.Reminders
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import de.melbetor.festivalapp.stubs.calendar.CalendarStandInProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The act page as the line-up grid opens it: favourite, add to calendar, share as .ics. */
@RunWith(RobolectricTestRunner::class)
class ActDetailScreenTest {
    @get:Rule val data = StoreFromBackend()
    @get:Rule val compose = createComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /** The act with two performances: first in the grid, which opens it like MainActivity's act route. */
    private fun openFromGrid() = data.store.artists().first().also { group ->
        assertEquals(2, group.performances.size)
        compose.setContent {
            data.Provide {
                var act by remember { mutableStateOf<String?>(null) }
                val id = act
                if (id == null) LineUpScreen { act = it } else ActDetailScreen(id) { act = null }
            }
        }
        compose.onNodeWithContentDescription(group.artist, substring = true).performClick()
    }

    private fun calendar(withOne: Boolean) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        Robolectric.setupContentProvider(CalendarStandInProvider::class.java, CalendarContract.AUTHORITY)
        if (withOne) app.contentResolver.insert(
            Calendars.CONTENT_URI,
            ContentValues().apply { put(Calendars.CALENDAR_DISPLAY_NAME, "Privat"); put(Calendars.IS_PRIMARY, 1) },
        )
    }

    private fun count(uri: Uri) = app.contentResolver.query(uri, null, null, null, null)!!.use { it.count }

    private fun titles() = app.contentResolver.query(Events.CONTENT_URI, arrayOf(Events.TITLE), null, null, null)!!
        .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    @Test
    fun favouriteTogglesEveryPerformance() {
        val group = openFromGrid()
        compose.onNodeWithContentDescription("Favorit").performClick()
        assertTrue(group.performances.all { data.store.isFavorite(it) })
        compose.onNodeWithContentDescription("Favorit").performClick()
        assertTrue(group.performances.none { data.store.isFavorite(it) })
    }

    @Test
    fun addToCalendarInsertsOneEventPerTimedPerformanceAndUpdatesOnTheNextRun() {
        calendar(withOne = true)
        val timed = openFromGrid().sorted.filter { it.isCalendarReady }
        compose.onNodeWithContentDescription("In den Kalender").performClick()
        compose.onNodeWithText("Im Kalender").assertExists()
        compose.onNodeWithText("OK").performClick()
        assertEquals(timed.size, count(Events.CONTENT_URI))
        assertEquals(timed.size, count(Reminders.CONTENT_URI))
        val written = titles()

        // An event edited in the calendar is put right again, not added a second time.
        app.contentResolver.update(Events.CONTENT_URI, ContentValues().apply { put(Events.TITLE, "x") }, null, null)
        compose.onNodeWithContentDescription("In den Kalender").performClick()
        compose.onNodeWithText("Kalender aktualisiert").assertExists()
        assertEquals(written, titles())
        assertEquals(timed.size, count(Reminders.CONTENT_URI))
    }

    @Test
    fun addToCalendarWithoutACalendarSaysSo() {
        calendar(withOne = false)
        openFromGrid()
        compose.onNodeWithContentDescription("In den Kalender").performClick()
        compose.onNodeWithText("Hat nicht geklappt").assertExists()
        compose.onNodeWithText("Es ist kein Kalender", substring = true).assertExists()
        assertEquals(0, count(Events.CONTENT_URI))
    }

    @Test
    fun shareAsIcsHandsItsFileToTheShareSheet() {
        val group = openFromGrid()
        compose.onNodeWithContentDescription("Als .ics teilen").performClick()
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/calendar", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("${app.packageName}.fileprovider", uri.authority)
        val ics = app.contentResolver.openInputStream(uri)!!.use { it.reader().readText() }
        assertEquals(2, Regex("BEGIN:VEVENT").findAll(ics).count())
        assertTrue(ics.contains("X-WR-CALNAME:Open Flair – ${group.artist}"))
    }
}
