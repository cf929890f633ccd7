/*
 * Builds calendar text with IcsExporter.makeCalendar for the first artist's performances, from a
 * store filled through StoreFromBackend, and checks it line by line. The text is split on CRLF,
 * and each assertion filters one kind of line. It checks the VCALENDAR frame, then each DTSTART in
 * Festival.zone wall time, each SUMMARY of artist and stage short name, and each UID, all in the
 * order of sorted.
 */
package de.melbetor.festivalapp.ui.lineup

import de.melbetor.festivalapp.data.model.Festival
import de.melbetor.festivalapp.util.IcsExporter
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IcsExporterTest {
    @get:Rule(order = 1) val data = StoreFromBackend()

    @Test
    fun calendarTextOfTwoPerformances() {
        val store = data.store
        val performances = store.artists().first().sorted
        val ics = IcsExporter.makeCalendar(performances, "Festival – Test", store.stages)
        val lines = ics.split("\r\n")
        assertEquals("BEGIN:VCALENDAR", lines.first())
        assertEquals("END:VCALENDAR", lines.last())
        // The pattern carries no offset because the TZID parameter names the zone. Formatting
        // through Festival.zone yields the wall-clock time the DTSTART lines must hold.
        val local = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss").withZone(Festival.zone)
        val events = lines.filter { it.startsWith("DTSTART;TZID=Europe/Berlin:") }
        assertEquals(performances.map { "DTSTART;TZID=Europe/Berlin:${local.format(it.start)}" }, events)
        assertEquals(
            performances.map { "SUMMARY:${it.artist} – ${store.stage(it.stageId)!!.shortName}" },
            lines.filter { it.startsWith("SUMMARY:") },
        )
        assertEquals(performances.map { "UID:${it.id}@festivalapp.example" }, lines.filter { it.startsWith("UID:") })
    }
}
