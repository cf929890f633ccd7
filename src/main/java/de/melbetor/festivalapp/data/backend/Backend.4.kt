package de.melbetor.festivalapp.data.backend

import de.melbetor.festivalapp.data.model.ContentLink
import de.melbetor.festivalapp.data.model.FestivalDay
import java.time.Instant
import kotlinx.serialization.Serializable

object Backend {

    /** DTO für Content-Links; ohne bekannten Typ gibt es kein Modell. */
    @Serializable
    data class ContentLinkDto(
        val type: String,
        val id: String? = null,
        val artistId: String? = null,
        val url: String? = null,
        val label: String,
    ) {
        /**
         * Recomputed on every read; nothing is cached.
         */
        val asModel: ContentLink?
            get() {
                // An unrecognised type string yields null, so links of unknown kind are dropped
                // instead of failing.
                val kind = ContentLink.Kind.from(type) ?: return null
                return ContentLink(kind, id, artistId, url, label)
            }
    }

    @Serializable
    data class DayDto(
        val id: String,
        val date: String,
        val weekdayShort: String,
        val dayMonth: String,
        val label: String,
    ) {
        /**
         * Never null, unlike ContentLinkDto.asModel: a day still yields a model when its date
         * cannot be parsed.
         */
        val asModel: FestivalDay
            get() = FestivalDay(
                id = id,
                date = parseDate(date) ?: Instant.EPOCH,  // EPOCH nur als Last-Resort
                weekdayShort = weekdayShort,
                dayMonth = dayMonth,
                label = label,
            )
    }

}
