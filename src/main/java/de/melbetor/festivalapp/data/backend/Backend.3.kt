package de.melbetor.festivalapp.data.backend

import de.melbetor.festivalapp.data.model.POIGroup
import de.melbetor.festivalapp.data.model.PlaceCategory
import de.melbetor.festivalapp.data.model.PlaceCategoryGroup
import kotlinx.serialization.Serializable

/**
 * Groups the read-only DTOs and their asModel mappings. asModel builds a new model on every read
 * and keeps only the low 24 bits of colorHex, so 0xFFAA3300 becomes 0xAA3300. Payloads without
 * showsAsFilter or isCustom decode with the defaults true and false.
 */
object Backend {
    /**
     * DTO-Representation of a [PlaceCategory] (read-only)
     */
    @Serializable
    data class CategoryDto(
        val id: String,
        val name: String,
        val groupId: String,
        val symbol: String,
        val colorHex: Long,
        val showsAsFilter: Boolean = true,
        val isCustom: Boolean = false,
    ) {
        // Only the RGB part of colorHex is passed on
        val asModel: PlaceCategory
            get() =
                PlaceCategory(
                    id,
                    name,
                    groupId,
                    symbol,
                    colorHex.and(0x00FF_FFFF),
                    showsAsFilter,
                    isCustom,
                )
    }

    /**
     * DTO-Representation of a [PlaceCategoryGroup] (read-only)
     */
    @Serializable
    data class CategoryGroupDto(
        val id: String,
        val name: String,
        val symbol: String,
        val colorHex: Long,
        val filterGroup: String,
        val isCustom: Boolean = false,
    ) {
        // Only the RGB part of colorHex is passed on
        val asModel: PlaceCategoryGroup
            get() =
                PlaceCategoryGroup(
                    id,
                    name,
                    symbol,
                    colorHex.and(0x00FF_FFFF),
                    POIGroup.from(filterGroup),
                    isCustom,
                )
    }

}
