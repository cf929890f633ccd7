package de.melbetor.festivalapp.data.backend

import kotlinx.serialization.Serializable

object Backend {

    /**
     * Fields without defaults must be present or decoding fails.
     */
    @Serializable
    data class MapObjectDto(
        val id: String,
        val label: String,
        val latitude: Double,
        val longitude: Double,
        val width: Double,
        val length: Double,
        val height: Double,
        val rotation: Double,
        val kind: String? = null,
        val modelName: String? = null,
        val colorHex: Long = 0x7B61FF,
        val elevation: Double = 0.0,
        val hidden: Boolean = false,
        val mesh: MeshDto? = null,
        val areaId: String? = null,
        val pointId: String? = null,
    )

    /**
     * Every field has a default, so a payload missing any key still decodes. Only mapObjects
     * defaults to null, keeping "absent" distinct from an empty list.
     */
    @Serializable
    data class MapContent(
        val version: Int = 0,
        val categoryGroups: List<CategoryGroupDto> = emptyList(),
        val categories: List<CategoryDto> = emptyList(),
        val mapPoints: List<MapPointDto> = emptyList(),
        val mapAreas: List<MapAreaDto> = emptyList(),
        val mapObjects: List<MapObjectDto>? = null,
        val stages: List<StageDto> = emptyList(),
    )
}
