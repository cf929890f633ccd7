package de.melbetor.festivalapp.data.backend

import de.melbetor.festivalapp.data.model.TimetableEntry
import kotlinx.serialization.Serializable

object Backend {
    /**
     * Decoding fails without id or artist; every other field falls back to its default when the
     * payload omits it, and asModel turns a missing or null links list into an empty list.
     */
    @Serializable
    data class TimetableDto(
        val id: String,
        val artist: String,
        val artistId: String = "",
        val stageId: String? = null,
        val dayId: String? = null,
        val start: String? = null,
        val end: String? = null,
        val genres: List<String> = emptyList(),
        val imageUrl: String? = null,
        val info: String = "",
        val links: List<ArtistLinkDto>? = null,
        val highlight: Boolean = false,
    ) {
        // Model form of this entry, with parsed times and the image path resolved to a media URL.
        val asModel: TimetableEntry
            get() = TimetableEntry(
                id = id,
                stageId = stageId,
                artist = artist,
                artistId = artistId,
                dayId = dayId,
                start = parseDate(start),
                end = parseDate(end),
                genres = genres,
                imageUrl = BackendConfig.mediaUrl(imageUrl),
                info = info,
                links = links.orEmpty().map { it.asModel },
                highlight = highlight,
            )
    }

}
