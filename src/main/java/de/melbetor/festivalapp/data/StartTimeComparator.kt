/*
 * Orders timetable entries by start time, earliest first; an entry without a start counts as
 * Instant.MIN and comes first.
 */
package de.melbetor.festivalapp.data

import de.melbetor.festivalapp.data.model.TimetableEntry

import java.time.Instant

private class StartTimeComparator : Comparator<TimetableEntry> {
    override fun compare(left: TimetableEntry, right: TimetableEntry): Int =
        (left.start ?: Instant.MIN).compareTo(right.start ?: Instant.MIN)
}
