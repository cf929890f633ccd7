package de.melbetor.festivalapp.data.map

import kotlinx.serialization.Serializable

// Compact serialized label: the short property names are the JSON keys.
@Serializable
data class RawLabel(
    val t: String,
    val k: String,
    val z: Double = 0.0,
    val zx: Double? = null,
    val l: List<Int>? = null,
    val p: List<Int>? = null,
    val la: Int? = null
)
