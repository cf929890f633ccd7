package de.melbetor.festivalapp.data.map

/**
 * One drawn feature: one flat world-frame coordinate array (x,y interleaved) per part, plus its
 * precomputed world-frame bounding box.
 *
 * Bounds are stored next to the rings, not derived from them; nothing here checks that they agree.
 */
class PlanFeature(
    val rings: List<DoubleArray>,
    val minX: Double,
    val minY: Double,
    val maxX: Double,
    val maxY: Double
)
