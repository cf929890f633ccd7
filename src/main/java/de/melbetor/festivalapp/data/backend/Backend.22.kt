package de.melbetor.festivalapp.data.backend

import kotlinx.serialization.Serializable

object Backend {
    @Serializable
    data class VersionDto(val version: Int)

    /**
     * With no properties, this always encodes with no fields.
     */
    @Serializable
    class TimetableDto
}
