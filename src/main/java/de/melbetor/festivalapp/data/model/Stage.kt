package de.melbetor.festivalapp.data.model

/** A festival stage with its display tint. */
data class Stage(
    val id: String,
    val name: String,
    val shortName: String,
    val subtitle: String,
    val tint: String // tint name
)
