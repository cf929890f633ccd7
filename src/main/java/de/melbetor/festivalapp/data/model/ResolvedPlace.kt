package de.melbetor.festivalapp.data.model

/** A place pin resolved to its display data. */
data class ResolvedPlace(
    val title: String,
    val groupName: String?,
    val symbol: String,
    val colorHex: Long,
    val areaName: String?
)
