package de.melbetor.festivalapp.data.model

import kotlinx.serialization.Serializable

/**
 * A place set by the user themselves, typically their own camp, kept
 * separate from the festival POIs.
 */
@Serializable
data class UserPlace(
    val id: String,
    val name: String,
    val category: UserPlaceCategory,
    val latitude: Double,
    val longitude: Double,
) {
    /** For display on the map, using the existing map point type. */
    val asMapPoint: MapPoint
        get() = MapPoint(
            id = id,
            code = "",
            name = name,
            group = POIGroup.info,
            info = "Eigener Ort \u2013 ${category.title}.",
            latitude = latitude,
            longitude = longitude,
            categoryIds = listOf(category.categoryId),
            userCategory = category,
        )
}
