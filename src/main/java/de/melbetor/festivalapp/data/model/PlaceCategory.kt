/*
 * Place category linked to a group by groupId; by default it shows as a filter and is not custom.
 */
package de.melbetor.festivalapp.data.model

data class PlaceCategory(
    val id: String,
    val name: String,
    val groupId: String,
    val symbol: String,
    val colorHex: Long,
    val showsAsFilter: Boolean = true,
    val isCustom: Boolean = false,
)
