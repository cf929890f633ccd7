package de.melbetor.festivalapp.data.model

/** Geographic region given by its center and its latitude/longitude span. */
data class GeoRegion(val centerLat: Double, val centerLon: Double, val latDelta: Double, val lonDelta: Double) {
    /**
     * Deltas are full spans, halved on each side: center 54.0, delta 0.2 gives 53.9 to 54.1.
     */
    val minLat get() = centerLat - latDelta / 2
    val maxLat get() = centerLat + latDelta / 2
    val minLon get() = centerLon - lonDelta / 2
    val maxLon get() = centerLon + lonDelta / 2
}
