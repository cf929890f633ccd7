package de.melbetor.festivalapp.util

import android.content.Context
import androidx.core.content.edit

/**
 * Which device-calendar event belongs to which programme entry, so a re-sync *updates* the
 * existing event instead of writing a duplicate.
 *
 * The [marker] in the event description backs this up: if a link is lost, [CalendarService]
 * still finds the event by its marker.
 */
internal object CalendarLinkStore {
    /**
     * Each entry gets its own key, for example "melbetor.calendar.event.42", in the private
     * "melbetor" preferences file.
     */
    private const val PREFIX = "melbetor.calendar.event."

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("melbetor", Context.MODE_PRIVATE)

    /**
     * -1 marks "no link"; any negative stored id also reads as null.
     */
    fun eventId(context: Context, entryId: String): Long? =
        prefs(context).getLong("$PREFIX$entryId", -1L).takeIf { it >= 0L }

    fun link(context: Context, entryId: String, eventId: Long) {
        prefs(context).edit { putLong("$PREFIX$entryId", eventId) }
    }

    fun unlink(context: Context, entryId: String) {
        prefs(context).edit { remove("$PREFIX$entryId") }
    }

    /** The stable line that identifies one programme entry across syncs. */
    fun marker(entryId: String): String = "melbetor://performance/$entryId"
}
