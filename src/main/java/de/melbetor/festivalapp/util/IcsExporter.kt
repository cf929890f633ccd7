/*
 * Builds iCalendar text from timetable entries and hands it to other apps through the system share
 * sheet. makeCalendar emits a fixed calendar header and time-zone block, then one VEVENT per
 * entry. share writes that text to a file in the cache, exposes it through a FileProvider content
 * URI and starts an ACTION_SEND chooser. The three formatters are immutable and reused across
 * every call.
 */
package de.melbetor.festivalapp.util

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import de.melbetor.festivalapp.data.model.Festival
import de.melbetor.festivalapp.data.model.Stage
import de.melbetor.festivalapp.data.model.TimetableEntry
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Erzeugt eine iCalendar-Datei und öffnet das System-Teilen-Menü.
 * Alle Zeiten mit Festival-Zone → korrekte Erinnerungen im System-Kalender.
 */
object IcsExporter {

    /**
     * Formats wall-clock time in Festival.zone without an offset, because the DTSTART and DTEND
     * lines name their zone separately through TZID.
     */
    private val stamp = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss", Locale.US).withZone(Festival.zone)
    private val dateOnly = DateTimeFormatter.ofPattern("yyyyMMdd", Locale.US).withZone(Festival.zone)
    /**
     * DTSTAMP must be UTC with a trailing Z, so this formatter ignores the festival zone.
     */
    private val utcStamp = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'", Locale.US).withZone(ZoneId.of("UTC"))

    /**
     * Baut den iCalendar-Text. `stages` liefert die Bühnennamen zu den `stageId`s der Einträge.
     */
    fun makeCalendar(entries: List<TimetableEntry>, title: String, stages: List<Stage>): String {
        val lines = buildList {
            add("BEGIN:VCALENDAR")
            add("VERSION:2.0")
            add("PRODID:-//Open Flair//Festival App//DE")
            add("CALSCALE:GREGORIAN")
            add("METHOD:PUBLISH")
            add("X-WR-CALNAME:${escape(title)}")
            add("X-WR-TIMEZONE:Europe/Berlin")
            // Zeitzonen-Definition für Europe/Berlin (Sommerzeit).
            add("BEGIN:VTIMEZONE")
            add("TZID:Europe/Berlin")
            add("BEGIN:DAYLIGHT")
            add("TZOFFSETFROM:+0100")
            add("TZOFFSETTO:+0200")
            add("TZNAME:CEST")
            add("DTSTART:19700329T020000")
            add("RRULE:FREQ=YEARLY;BYMONTH=3;BYDAY=-1SU")
            add("END:DAYLIGHT")
            add("END:VTIMEZONE")
            // Computed once so that every event in one export carries the same DTSTAMP.
            val now = utcStamp.format(Instant.now())
            for (e in entries) {
                // Linear search per entry. An unknown or null stageId leaves stage null, and the
                // fallbacks below take over.
                val stage = stages.firstOrNull { it.id == e.stageId }
                val stageName = stage?.shortName ?: e.stageId ?: "Bühne folgt"
                val locationName = stage?.name ?: stageName
                add("BEGIN:VEVENT")
                add("UID:${e.id}@festivalapp.example")
                add("DTSTAMP:$now")
                val s = e.start; val en = e.end
                // A timed event needs both start and end. Otherwise the entry becomes an all-day
                // event on festivalDate, and if that is null too the VEVENT gets no DTSTART or
                // DTEND at all.
                if (s != null && en != null) {
                    add("DTSTART;TZID=Europe/Berlin:${stamp.format(s)}")
                    add("DTEND;TZID=Europe/Berlin:${stamp.format(en)}")
                } else {
                    val d = e.festivalDate
                    if (d != null) {
                        add("DTSTART;VALUE=DATE:${dateOnly.format(d.atStartOfDay(Festival.zone))}")
                        // The all-day DTEND is exclusive, so a single festival day d is written as
                        // d to d plus one day.
                        add("DTEND;VALUE=DATE:${dateOnly.format(d.plusDays(1).atStartOfDay(Festival.zone))}")
                    }
                }
                add("SUMMARY:${escape(e.artist)} – ${escape(stageName)}")
                add("LOCATION:${escape(locationName)}, Open Flair, Eschwege")
                add("DESCRIPTION:${escape("${e.genre} · ${e.info}")}")
                add("END:VEVENT")
            }
            add("END:VCALENDAR")
        }
        return lines.joinToString("\r\n")
    }

    fun share(context: Context, entries: List<TimetableEntry>, title: String, fileName: String, stages: List<Stage>) {
        val ics = makeCalendar(entries, title, stages)
        // mkdirs does nothing if the directory already exists. Sharing twice with the same
        // fileName overwrites the earlier file.
        val dir = File(context.cacheDir, "shared").apply { mkdirs() }
        val file = File(dir, "$fileName.ics")
        file.writeText(ics)
        // The authority must match the FileProvider declared as packageName plus ".fileprovider".
        // getUriForFile throws if this cache subdirectory is not among that provider's configured
        // paths.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/calendar"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, title)
            // Without this flag the receiving app could not read the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(intent, title))
    }

    /**
     * The backslash is replaced first so the backslashes added for semicolon, comma and newline
     * are not doubled again. For example, "a,b" becomes "a\,b".
     */
    private fun escape(text: String): String = text
        .replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\n", "\\n")
}
