package de.melbetor.festivalapp.data.map

/**
 * A ground rectangle in Mercator units (x and y normalized to [0, 1]), as seen by a [VenueCamera].
 */
class MercatorBounds(
    val minX: Double,
    val minY: Double,
    val maxX: Double,
    val maxY: Double
)
