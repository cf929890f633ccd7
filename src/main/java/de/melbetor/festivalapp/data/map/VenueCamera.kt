package de.melbetor.festivalapp.data.map

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.tan

/**
 * A pure description of a venue-map view: where it looks (centre as longitude
 * and latitude), how far in (continuous zoom), its bearing ([rotation], radians)
 * and its tilt ([pitch], radians, 0 = top-down).
 *
 * This module is geometry only, it never touches the renderer.
 */
data class VenueCamera(
    /** Longitude of the centre. */
    val lon: Double,
    /** Latitude of the centre. */
    val lat: Double,
    /** Continuous zoom: one step doubles the scale. */
    val zoom: Double,
    /** Bearing, radians. */
    val rotation: Double = 0.0,
    /** Tilt, radians. 0 looks straight down. */
    val pitch: Double = 0.0,
) {
    /** Focal length in pixels for a screen [height] pixels tall (half-angle of 20 degrees). */
    fun focal(height: Double): Double = height * 0.5 / tan(FIELD_OF_VIEW / 2)

    /** Near-plane distance: a quarter of the focal length. */
    fun near(height: Double): Double = focal(height) * NEAR_SHARE

    /** Where a screen pixel lies on the ground, as Mercator x and y. */
    fun unprojectXY(px: Double, py: Double, width: Double, height: Double): DoubleArray {
        val f = focal(height)
        val c = cos(pitch)
        val sn = sin(pitch)
        val dx = px - width / 2.0
        var dy = py - height / 2.0

        // Rays climbing to the horizon have no ground intersection, so that
        // side is clamped just below it.
        if (pitch > 1e-6) {
            // The +1.0 keeps the row one pixel below the horizon, where c + d * sn is still
            // positive; at the horizon it is zero. With height 800 (f ≈ 1099) and pitch 75
            // degrees, rows above dy ≈ -293.5 are clamped.
            val dHorizon = -f / tan(pitch) + 1.0
            if (dy < dHorizon) dy = dHorizon
        }

        val d = dy / f
        // Forward ground distance in pixels at the centre's scale; at pitch 0 it equals dy, and
        // sMtc below equals dx.
        val dMtc = d * f / (c + d * sn)
        // Widens the sideways offset for rows toward the horizon, which cover more ground per
        // pixel.
        val sMtc = dx * (f - sn * dMtc) / f

        val ws = worldSize(zoom)
        // The offset is turned by minus the bearing, then divided by worldSize(zoom) to go from
        // pixels to Mercator units.
        val rc = cos(-rotation)
        val rs = sin(-rotation)
        return doubleArrayOf(
            lonToX(lon) + (sMtc * rc - dMtc * rs) / ws,
            latToY(lat) + (sMtc * rs + dMtc * rc) / ws,
        )
    }

    /** The ground rectangle the camera looks at, in Mercator units. */
    fun visibleBounds(width: Double, height: Double): MercatorBounds {
        val ws = worldSize(zoom)
        val x = lonToX(lon)
        val y = latToY(lat)
        // A 1000 x 800 screen gives r = 640.3 pixels before scaling.
        if (pitch < 1e-6) {
            // Half the screen diagonal covers every bearing.
            val r = hypot(width, height) / 2.0 / ws
            return MercatorBounds(x - r, y - r, x + r, y + r)
        }
        var minX = Double.MAX_VALUE
        // -Double.MAX_VALUE, not Double.MIN_VALUE, which is the smallest positive double.
        var maxX = -Double.MAX_VALUE
        var minY = Double.MAX_VALUE
        var maxY = -Double.MAX_VALUE
        val corners = listOf(
            0.0 to 0.0, width to 0.0, 0.0 to height, width to height,
            width / 2.0 to 0.0, width / 2.0 to height, // also the middle of the top and bottom edges
        )
        for ((px, py) in corners) {
            val p = unprojectXY(px, py, width, height)
            minX = min(minX, p[0])
            maxX = max(maxX, p[0])
            minY = min(minY, p[1])
            maxY = max(maxY, p[1])
        }
        val pad = 40.0 / ws // 40 screen px
        return MercatorBounds(minX - pad, minY - pad, maxX + pad, maxY + pad)
    }

    /** Latitude span covered by a screen [height] pixels tall at the current zoom. */
    fun visibleLatSpan(height: Double): Double =
        360.0 * cos(lat * PI / 180.0) * (height / worldSize(zoom))
}
