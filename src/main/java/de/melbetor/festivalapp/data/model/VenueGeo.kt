package de.melbetor.festivalapp.data.model

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Hard-coded geography for the festival grounds ("Insel").
 *
 * All distances are in metres; camera zooms are in map zoom units.
 */
object VenueGeo {
    /** Centre of the Insel. */
    val center = LatLon(lat = 51.18650, lon = 10.05850)

    /** Maximum distance of the user from the centre. (metres) */
    const val MAX_USER_DISTANCE = 7500.0

    /** Camera zoom limits. */
    const val MIN_ZOOM = 12.5
    const val MAX_ZOOM = 19.5

    /** Default map region. */
    val defaultRegion = GeoRegion(
        centerLat = 51.1932,
        centerLon = 10.0576,
        latDelta = 0.0137,
        lonDelta = 0.0183,
    )

    /** Wide region around the centre that takes in the whole Insel. */
    val boundsRegion = GeoRegion(
        centerLat = VenueGeo.center.lat,
        centerLon = VenueGeo.center.lon,
        latDelta = 0.060,
        lonDelta = 0.090,
    )

    /** Rough haversine distance from this centre to ([lat], [lon]), in metres. */
    fun distanceFrom(lat: Double, lon: Double): Double {
        // Mean Earth radius; 0.001° of latitude gives about 6,371,000 × 0.001 × π/180 ≈ 111 m.
        val r = 6_371_000.0
        val phi1 = Math.toRadians(center.lat)
        val phi2 = Math.toRadians(lat)
        val dPhi = Math.toRadians(lat - center.lat)
        val dLambda = Math.toRadians(lon - center.lon)
        val a = sin(dPhi / 2) * sin(dPhi / 2) +
            cos(phi1) * cos(phi2) * sin(dLambda / 2) * sin(dLambda / 2)
        // Rounding can push sqrt(a) just above 1 for near-antipodal points, and asin would then
        // return NaN.
        val c = 2 * asin(sqrt(a).coerceIn(0.0, 1.0))
        return r * c
    }
}
