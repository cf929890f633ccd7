package de.melbetor.festivalapp.data.backend

import de.melbetor.festivalapp.data.model.OpeningHours
import kotlinx.serialization.Serializable

object Backend {
    /**
     * Both fields are optional when decoding: a missing [version] decodes as 0 and missing
     * [items] as an empty list.
     */
    @Serializable
    data class NotificationsContent(
        val version: Int = 0,
        val items: List<NotificationDto> = emptyList(),
    )

    /**
     * Unlike NotificationsContent, neither field has a default, so decoding fails if either is
     * missing.
     */
    @Serializable
    data class OpeningHoursDto(
        val day: String,
        val times: List<String>,
    ) {
        /**
         * A getter, so each read builds a new OpeningHours.
         */
        val asModel: OpeningHours get() = OpeningHours(day = day, times = times)
    }

}
