/*
 * Writes programme entries into the device calendar through the calendar content provider and
 * reports how many events were added, updated or left unchanged. For each entry, sync first looks
 * for an event already tied to it: the id stored by CalendarLinkStore if that event still exists
 * and is not deleted, otherwise an event whose description ends with the entry's marker. A matched
 * event is compared column by column and rewritten only if something differs. An unmatched entry
 * becomes a new event in the chosen calendar, with a 30-minute alert. In both cases the link is
 * stored again, so later runs find the event by id.
 */
package de.melbetor.festivalapp.util

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import de.melbetor.festivalapp.data.model.Festival
import de.melbetor.festivalapp.data.model.Stage
import de.melbetor.festivalapp.data.model.TimetableEntry

/**
 * Writes programme entries into the device calendar via [CalendarContract]'s content provider,
 * updating the events written earlier instead of adding duplicates.
 */
internal object CalendarService {

    /* ---------------------------- permissions ---------------------------- */

    /** Reading is needed alongside writing to *find our own events* for update/marker matching. */
    fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_CALENDAR) ==
            PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Add each entry, or update the event we put there last time. Synchronous.
     *
     * Idempotent: re-running must not litter the calendar with duplicates. When no existing
     * event can be matched, the entry creates a new one.
     */
    fun sync(
        context: Context,
        entries: List<TimetableEntry>,
        stages: List<Stage>,
    ): Result {
        // An empty list returns zero counts before the permission check, so nothing is queried.
        if (entries.isEmpty()) return Result.Done(added = 0, updated = 0, unchanged = 0)
        if (!hasPermission(context)) return Result.Denied

        val calendarId = primaryCalendarId(context)
            ?: return Result.Error("Es ist kein Kalender eingerichtet, in den die Termine eingetragen werden könnten.")

        var added = 0
        var updated = 0
        var unchanged = 0
        // Any exception ends the loop and drops the counts. Events written earlier in this run
        // stay in the calendar and stay linked.
        try {
            for (entry in entries) {
                val values = values(entry, stages)
                val existing = existingEventId(context, entry)

                if (existing != null) {
                    // Unchanged events are left alone.
                    if (isUnchanged(context, existing, values)) {
                        unchanged++
                    } else {
                        context.contentResolver.update(
                            ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, existing),
                            values, null, null,
                        )
                        updated++
                    }
                    // Stored even when the event was found by its marker, which rebuilds a lost
                    // link.
                    CalendarLinkStore.link(context, entry.id, existing)
                } else {
                    // CALENDAR_ID is set only on insert, so an update never moves an existing
                    // event to another calendar.
                    values.put(CalendarContract.Events.CALENDAR_ID, calendarId)
                    val uri = context.contentResolver.insert(CalendarContract.Events.CONTENT_URI, values)
                        ?: return Result.Error("Der Termin konnte nicht angelegt werden.")
                    val eventId = ContentUris.parseId(uri)
                    addReminder(context, eventId)
                    CalendarLinkStore.link(context, entry.id, eventId)
                    added++
                }
            }
        } catch (e: Exception) {
            return Result.Error(e.message ?: "Unbekannter Fehler")
        }
        return Result.Done(added, updated, unchanged)
    }

    /* ---------------------------- internals ---------------------------- */

    /**
     * Our event for this entry — trusting the store, then the marker in the description.
     * The marker scan keeps a lost link store from turning an entry into a *second* event.
     */
    private fun existingEventId(context: Context, entry: TimetableEntry): Long? {
        val linked = CalendarLinkStore.eventId(context, entry.id)
        if (linked != null && eventExists(context, linked)) return linked
        // The stored id points to a missing or deleted event, so it is removed before the marker
        // search.
        if (linked != null) CalendarLinkStore.unlink(context, entry.id) // the event is gone
        return findByMarker(context, CalendarLinkStore.marker(entry.id))
    }

    /**
     * Queries the single event by id. It counts only if a row exists and its DELETED flag is 0; a
     * null cursor means not found.
     */
    private fun eventExists(context: Context, eventId: Long): Boolean =
        context.contentResolver.query(
            ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
            arrayOf(CalendarContract.Events._ID, CalendarContract.Events.DELETED),
            null, null, null,
        )?.use { it.moveToFirst() && it.getInt(1) == 0 } ?: false

    /**
     * The pattern has a leading wildcard only, so it matches descriptions that end with the
     * marker. Among several matches, the first row in the cursor wins.
     */
    private fun findByMarker(context: Context, marker: String): Long? {
        return context.contentResolver.query(
            CalendarContract.Events.CONTENT_URI,
            arrayOf(CalendarContract.Events._ID),
            "${CalendarContract.Events.DESCRIPTION} LIKE ? AND ${CalendarContract.Events.DELETED} = 0",
            // The marker ends the description, so entry 4 does not match the marker of entry 42.
            arrayOf("%$marker"),
            null,
        )?.use { if (it.moveToFirst()) it.getLong(0) else null }
    }

    /**
     * Returns the first row with IS_PRIMARY = 1. Otherwise it returns the first row with VISIBLE =
     * 1 in cursor order, or null if the query fails or nothing qualifies.
     */
    private fun primaryCalendarId(context: Context): Long? {
        // The primary device calendar, else the first visible one.
        context.contentResolver.query(
            CalendarContract.Calendars.CONTENT_URI,
            arrayOf(
                CalendarContract.Calendars._ID,
                CalendarContract.Calendars.IS_PRIMARY,
                CalendarContract.Calendars.VISIBLE,
            ),
            null, null, null,
        )?.use { cursor ->
            var firstVisible: Long? = null
            while (cursor.moveToNext()) {
                val id = cursor.getLong(0)
                if (cursor.getInt(1) == 1) return id
                if (firstVisible == null && cursor.getInt(2) == 1) firstVisible = id
            }
            return firstVisible
        }
        return null
    }

    private fun values(entry: TimetableEntry, stages: List<Stage>): ContentValues {
        val stage = stages.firstOrNull { it.id == entry.stageId }
        return ContentValues().apply {
            // Example: artist "Band" on a stage with shortName "Zelt" gives "Band – Zelt". If no
            // stage matches, the raw stageId is used, and if that is null too, the title ends
            // after the dash.
            put(CalendarContract.Events.TITLE, "${entry.artist} – ${stage?.shortName ?: entry.stageId ?: ""}")
            put(
                CalendarContract.Events.EVENT_LOCATION,
                "${stage?.name ?: stage?.shortName ?: entry.stageId ?: ""}, Open Flair, Eschwege",
            )
            put(CalendarContract.Events.DESCRIPTION, description(entry))
            put(CalendarContract.Events.EVENT_TIMEZONE, Festival.zone.id)
            put(CalendarContract.Events.ALL_DAY, 0)
            // A null start or end leaves the column out, and isUnchanged then skips that column in
            // the comparison.
            entry.start?.let { put(CalendarContract.Events.DTSTART, it.toEpochMilli()) }
            entry.end?.let { put(CalendarContract.Events.DTEND, it.toEpochMilli()) }
        }
    }

    /**
     * The marker must stay the last text, because findByMarker matches only at the end of the
     * description.
     */
    private fun description(entry: TimetableEntry): String =
        buildString {
            // Plain text only: this string is shown by the phone's calendar app.
            val details = "${entry.genre} · ${entry.info}"
            // Example: genre "Punk" with empty info gives "Punk · ", which becomes "Punk" after
            // trim and trimEnd. Empty genre and info leave only the marker after the blank line.
            append(details.trim().trimEnd('·', ' '))
            append("\n\n")
            append(CalendarLinkStore.marker(entry.id))
        }

    /** True when the stored event already holds [values] in every compared column. */
    private fun isUnchanged(context: Context, eventId: Long, values: ContentValues): Boolean {
        // These columns decide whether an update is needed. EVENT_TIMEZONE is not among them, so a
        // timezone change alone leaves the event as it is.
        val projection = listOf(
            CalendarContract.Events.TITLE,
            CalendarContract.Events.EVENT_LOCATION,
            CalendarContract.Events.DESCRIPTION,
            CalendarContract.Events.DTSTART,
            CalendarContract.Events.DTEND,
            CalendarContract.Events.ALL_DAY,
        )
        return context.contentResolver.query(
            ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId),
            projection.toTypedArray(), null, null, null,
        )?.use { cursor ->
            cursor.moveToFirst() && projection.withIndex().all { (i, column) ->
                val wanted = values.get(column)
                // Times were put as Long and ALL_DAY as Int, so each is compared with the matching
                // cursor getter. A column absent from values counts as equal. If the row is
                // missing or the query fails, the result is false, which leads to an update.
                when (wanted) {
                    null -> true
                    is Long -> !cursor.isNull(i) && cursor.getLong(i) == wanted
                    is Int -> !cursor.isNull(i) && cursor.getInt(i) == wanted
                    else -> cursor.getString(i) == wanted.toString()
                }
            }
        } ?: false
    }

    /**
     * Called only for newly inserted events; updated events keep whatever reminders they already
     * have.
     */
    private fun addReminder(context: Context, eventId: Long) {
        ContentValues().apply {
            put(CalendarContract.Reminders.EVENT_ID, eventId)
            put(CalendarContract.Reminders.MINUTES, REMINDER_LEAD_MINUTES)
            put(CalendarContract.Reminders.METHOD, CalendarContract.Reminders.METHOD_ALERT)
        }.also {
            // A failed reminder insert is swallowed, so the event still gets linked and counted as
            // added.
            runCatching { context.contentResolver.insert(CalendarContract.Reminders.CONTENT_URI, it) }
        }
    }

    private const val REMINDER_LEAD_MINUTES = 30

    /**
     * Done carries the three counts, Denied means a calendar permission is missing, and Error
     * carries a message meant for display.
     */
    sealed class Result {
        data class Done(val added: Int, val updated: Int, val unchanged: Int) : Result()
        data object Denied : Result()
        data class Error(val message: String) : Result()
    }
}
