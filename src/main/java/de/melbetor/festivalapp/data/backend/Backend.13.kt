package de.melbetor.festivalapp.data.backend

import de.melbetor.festivalapp.data.model.MapPoint
import de.melbetor.festivalapp.data.model.POIGroup
import kotlinx.serialization.Serializable

object Backend {
    @Serializable
    data class MapObjectDto(
        val id: String,
        val name: String,
        val group: String,
        val isGPSActive: Boolean,
        val isLocked: Boolean = true,
        val isOutdoor: Boolean,
        val coordinates: Coordinates,
        val icon: String? = null,
        val editTime: String,
        val endTime: String,
        val evtId: String,
        val type: String,
        val start: String? = null,
        val end: String? = null,
        val subtitle: String? = null,
        val info: String? = null,
        val categoryIds: List<String> = listOf(),
        val related: List<String> = listOf(),
    ) {

        /**
         * Declares no properties, so the coordinate values are not kept on this DTO.
         */
        @Serializable
        object Coordinates
    }

    /**
     * Properties with defaults may be absent from the payload; the rest must be present to decode.
     */
    @Serializable
    data class MapPointDto(
        val id: String,
        val code: String,
        val name: String,
        val group: String,
        val info: String,
        val latitude: Double,
        val longitude: Double,
        val stageId: String? = null,
        val areaId: String? = null,
        val categoryIds: List<String> = emptyList(),
        val openingHours: List<OpeningHoursDto>? = null,
    ) {
        /**
         * Builds a new MapPoint on every access. The group string is mapped through POIGroup.from,
         * and null opening hours stay null instead of becoming an empty list.
         */
        val asModel get() = MapPoint(
            id = id,
            code = code,
            name = name,
            group = POIGroup.from(group),
            info = info,
            latitude = latitude,
            longitude = longitude,
            stageId = stageId,
            openingHours = openingHours?.map { it.asModel },
            areaId = areaId,
            categoryIds = categoryIds,
        )
    }
}
