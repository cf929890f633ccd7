package de.melbetor.festivalapp.data.model

import java.time.Instant
import java.time.LocalDate

/**
 * One performance.
 *
 * Stage, day, times and image may be missing, so everything beyond id and
 * artist stays optional here and the UI can show "to be announced" instead of breaking.
 */
data class TimetableEntry(
    val id: String,
    val artist: String,
    val artistId: String,
    val stageId: String? = null,
    val dayId: String? = null,
    val start: Instant? = null,
    val end: Instant? = null,
    val genres: List<String> = emptyList(),
    val imageUrl: String? = null,
    val info: String = "",
    val links: List<ArtistLink> = emptyList(),
    val highlight: Boolean = false,
) {
    /**
     * Only the first genre is shown. An entry with an empty genre list shows "Live" instead.
     */
    val genre: String get() = genres.firstOrNull() ?: "Live"

    /** True if both start and end are known. */
    val hasTime: Boolean get() = start != null && end != null

    val timeRange: String
        get() {
            val s = start
            val e = end
            // Both times are required. An entry with only a start known still gets the placeholder
            // text rather than a half-filled range.
            return if (s != null && e != null)
                "${Festival.timeFormatter.format(s)} \u2013 ${Festival.timeFormatter.format(e)}"
            else "Zeiten folgen"
        }

    /** Festival day this set belongs to, for the day filter. */
    val festivalDate: LocalDate? get() = dayId?.let { Festival.parseDayId(it) }

    /** Whether the set can be written to the calendar at all (day, stage, times). */
    val isCalendarReady: Boolean get() = dayId != null && stageId != null && hasTime
}
