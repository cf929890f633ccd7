package de.melbetor.festivalapp.data.backend

import kotlinx.serialization.Serializable

object Backend {


    /**
     * Nullable fields default to null so the JSON may omit them; missing required fields fail
     * decoding.
     */
    @Serializable
    data class FestivalSettingsDto(
        val title: String,
        val year: String,
        val dateRangeLabel: String,
        val location: String,
        val countdownTarget: String? = null,
        val festivalEndsAt: String? = null,
        val endedTicketUrl: String? = null,
    )

    @Serializable
    data class GenreDto(
        val id: String,
        val name: String,
        val colorHex: Long,
    )

}
