package de.melbetor.festivalapp.data.map

import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

// Web-mercator helpers for the venue map; x and y are normalized to [0, 1].

// Camera field of view: 40° in radians.
internal const val FIELD_OF_VIEW = 0.6981317007977318

internal const val NEAR_SHARE = 0.25

// Maximum camera pitch: 60° in radians.
const val VENUE_MAX_PITCH = 0.5 * PI * 2.0 / 3.0

/** Latitude -> mercator y in [0, 1]. */
fun latToY(lat: Double): Double {
    val rad = lat * PI / 180.0
    val s = kotlin.math.sin(rad)
    // North maps to smaller y: lat 0 gives 0.5; at ±90° the division reaches zero, so y is
    // infinite.
    return 0.5 - ln((1.0 + s) / (1.0 - s)) / (4.0 * PI)
}

/** y in [0, 1] -> latitude. Inverse of `latToY`. */
fun yToLat(y: Double): Double {
    val d = PI - 2.0 * PI * y
    // The factor is sinh(d), so lat = atan(sinh(d)); y = 0.5 gives d = 0 and lat 0.
    return atan((exp(d) - exp(-d)) * 0.5) * (180.0 / PI)
}

/** Longitude -> x in [0, 1]. Linear, identical to slippy tiles. */
fun lonToX(lon: Double): Double = (lon + 180.0) / 360.0

/** x in [0, 1] -> longitude. Inverse of `lonToX`. */
fun xToLon(x: Double): Double = x * 360.0 - 180.0

/** Side length of the world square in pixels at a given fractional zoom. */
fun worldSize(zoom: Double): Double = 256.0 * 2.0.pow(zoom)

/** Ground metres covered by one pixel at the given latitude and zoom. */
fun metersPerPixel(lat: Double, zoom: Double): Double =
    cos(lat * PI / 180.0) * 156543.03392 / 2.0.pow(zoom)

/**
 * The zoom at which the venue's whole footprint fits a viewport of given size.
 *
 * Returns the smaller of the zooms fitting the vertical and the horizontal
 * span, without any padding; the caller may offset it if desired.
 *
 * [latDelta] is the latitude span, [lonDelta] the longitude span.
 */
fun zoomFitting(
    centerLat: Double, @Suppress("UNUSED_PARAMETER") centerLon: Double,
    latDelta: Double, lonDelta: Double,
    width: Double, height: Double,
): Double {
    val yTop    = latToY(centerLat + latDelta / 2.0)
    val yBottom = latToY(centerLat - latDelta / 2.0)
    // The clamp keeps a zero or inverted latitude span from dividing by zero.
    val ySpan   = max(1.0e-12, yBottom - yTop)
    // Zoom that fits the vertical extent.
    val zY = log2(height / (256.0 * ySpan))
    // Longitude linear: `worldSize * lonDelta / 360` pixels of screen-x.
    val zX = log2(width / (256.0 * (lonDelta / 360.0)))
    // The smaller zoom is set by the axis that needs more room, so both spans fit.
    return min(zY, zX)
}

private fun log2(x: Double): Double = ln(x) / ln(2.0)

/**
 * Floors, so negative quotients round down: -1 / 4 gives -1.
 */
fun floorDiv(a: Double, b: Double): Double = floor(a / b)

/** Wrap an angle (radians) into (-π, π]. */
fun normalizedAngle(angle: Double): Double {
    // Kotlin % keeps the dividend's sign, so r lies in (-2π, 2π); the checks below fold it, e.g.
    // 3π/2 becomes -π/2.
    var r = angle % (2.0 * PI)
    if (r > PI) r -= 2.0 * PI
    if (r <= -PI) r += 2.0 * PI
    return r
}
