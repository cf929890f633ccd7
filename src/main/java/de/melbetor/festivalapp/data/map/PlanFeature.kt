package de.melbetor.festivalapp.data.map

/**
 * Bounds are stored next to the rings, not derived from them; nothing here checks that they agree.
 */
class PlanFeature(
    val rings: List<DoubleArray>,
    val minX: Double,
    val minY: Double,
    val maxX: Double,
    val maxY: Double
)
