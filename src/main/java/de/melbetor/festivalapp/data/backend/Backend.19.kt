package de.melbetor.festivalapp.data.backend

import kotlinx.serialization.Serializable

object Backend {

    /**
     * Defaults make every key optional, so partial payloads still decode.
     */
    @Serializable
    data class ProgramContent(
        val version: Int = 0,
        val days: List<DayDto> = emptyList(),
        val timetable: List<TimetableDto> = emptyList(),
        val genres: List<GenreDto> = emptyList(),
    )

    /**
     * Null marks an absent key, unlike ProgramContent's empty lists.
     */
    @Serializable
    data class SettingsContent(
        val version: Int = 0,
        val sponsors: List<SponsorDto>? = null,
        val links: List<AppLinkDto>? = null,
        val festivalSettings: FestivalSettingsDto? = null,
    )
}
