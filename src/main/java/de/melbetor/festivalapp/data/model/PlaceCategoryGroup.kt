package de.melbetor.festivalapp.data.model

/**
 * A place category group with its symbol and colour. [filterGroup] ties the group
 * to one of the fixed [POIGroup]s.
 */
data class PlaceCategoryGroup(
    val id: String,
    val name: String,
    val symbol: String,
    val colorHex: Long,
    val filterGroup: POIGroup,
    val isCustom: Boolean = false
)
