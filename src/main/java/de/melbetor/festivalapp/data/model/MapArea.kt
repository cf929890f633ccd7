package de.melbetor.festivalapp.data.model

import kotlin.math.max

data class MapArea(
    val id: String,
    val label: String,
    val type: AreaType,
    val points: List<LatLon>,
    val info: String? = null,
    /** Opening hours, or null if none are given. */
    val openingHours: List<OpeningHours>? = null,
) {
    /** Opening hours as a list (empty if none are given). */
    val hoursEntries: List<OpeningHours> get() = openingHours ?: emptyList()

    /** Centroid as the simple mean of the vertices; the venue center if there are none. */
    val center: LatLon
        get() {
            if (points.isEmpty()) return VenueGeo.center
            // A repeated vertex counts twice, so this is a vertex mean, not the polygon's area
            // centroid.
            val lat = points.map { it.lat }.average()
            val lon = points.map { it.lon }.average()
            return LatLon(lat, lon)
        }

    /** Camera region that shows the whole area. */
    val region: GeoRegion?
        get() {
            if (points.isEmpty()) return null
            val lats = points.map { it.lat }
            val lons = points.map { it.lon }
            // Centered on the bounding box, not on center; spans get 40% padding with floors, e.g.
            // 0.001° tall gives 0.0014, raised to 0.0016.
            return GeoRegion(
                centerLat = (lats.max() + lats.min()) / 2,
                centerLon = (lons.max() + lons.min()) / 2,
                latDelta = max((lats.max() - lats.min()) * 1.4, 0.0016),
                lonDelta = max((lons.max() - lons.min()) * 1.4, 0.0024),
            )
        }

    /** North-south extent in degrees. */
    val latitudeExtent: Double
        get() {
            // No points gives extent 0, so labelVisible falls to the 0.005 floor; 0.002° tall
            // gives threshold 0.01.
            if (points.isEmpty()) return 0.0
            val lats = points.map { it.lat }
            return lats.max() - lats.min()
        }

    /**
     * The label is shown when the visible span is at most five times the
     * area's north-south extent, clamped between 0.005 and 0.013 degrees.
     */
    fun labelVisible(atSpan: Double): Boolean =
        atSpan <= (latitudeExtent * 5.0).coerceIn(0.005, 0.013)
}
