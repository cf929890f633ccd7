/*
 * Bundles one act's performances; name, id, genres, image, info and links come from the earliest
 * entry, and isHighlight holds if any entry is highlighted.
 */
package de.melbetor.festivalapp.data.model

import java.time.Instant
import java.time.LocalDate

/** Alle Auftritte eines Acts, nach Tag und Beginn sortiert. */
data class ArtistGroup(val performances: List<TimetableEntry>) {
    val id: String get() = artistId.ifEmpty { artist }
    /**
     * Compares date first, then start; missing values become LocalDate.MAX or Instant.MAX, so
     * undated or untimed entries sort last.
     */
    val sorted: List<TimetableEntry> = performances.sortedWith(
        compareBy({ it.festivalDate ?: LocalDate.MAX }, { it.start ?: Instant.MAX }),
    )
    val artist: String get() = sorted.firstOrNull()?.artist ?: ""
    val artistId: String get() = sorted.firstOrNull()?.artistId ?: ""
    val genres: List<String> get() = sorted.firstOrNull()?.genres ?: emptyList()
    val imageUrl: String? get() = sorted.firstOrNull()?.imageUrl
    val info: String get() = sorted.firstOrNull()?.info ?: ""
    val links: List<ArtistLink> get() = sorted.firstOrNull()?.links ?: emptyList()
    val isHighlight: Boolean get() = performances.any { it.highlight }
}
