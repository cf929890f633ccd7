package de.melbetor.festivalapp.data.map

import kotlinx.serialization.Serializable

/** Decoded venue plan. */
@Serializable
data class RawPlan(
    val version: String? = null,
    val attribution: String? = null,
    val origin: List<Double> = emptyList(),
    val scale: Double = 1.0,
    val layers: Map<String, List<List<List<Int>>>> = emptyMap(),
    val labels: List<RawLabel> = emptyList(),
)
