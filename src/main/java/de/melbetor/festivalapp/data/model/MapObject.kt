/*
 * Describes a placed map object by its center coordinates, its width and length in meters, its
 * rotation and its display attributes, and derives a ground footprint polygon from them. The
 * footprint turns half the width and length into four corner offsets, rotates them clockwise by
 * the rotation angle, and converts the meter offsets to degrees with a flat approximation around
 * the center.
 */
package de.melbetor.festivalapp.data.model

import kotlin.math.cos
import kotlin.math.sin

data class MapObject(
    val id: String,
    val label: String,
    val latitude: Double,
    val longitude: Double,
    val width: Double,
    val length: Double,
    val height: Double,
    val rotation: Double,
    val kind: MapObjectKind = MapObjectKind.rectangle,
    val modelName: String? = null,
    val colorHex: Long = 0x7B61FFL,
    val elevation: Double = 0.0,
    val hidden: Boolean = false,
    /** Baked custom mesh. See [MapObjectMesh]. */
    val mesh: MapObjectMesh? = null,
    /** If set: the area this object belongs to, together with `pointId`. */
    val areaId: String? = null,
    val pointId: String? = null,
) {
    /** Footprint corners as a polygon, rotated by [rotation] degrees. */
    val footprint: List<LatLon>
        get() {
            val metersPerDegLat = 111_320.0
            // A degree of longitude shrinks with the cosine of latitude, so at 60° it spans about
            // 55,660 m and the same east offset covers twice as many degrees as at the equator.
            val metersPerDegLon = cos(Math.toRadians(latitude)) * 111_320.0
            val halfW = width / 2
            val halfL = length / 2
            val rad = Math.toRadians(rotation)
            // Offsets are in meters, with x pointing east and y pointing north, and before
            // rotation they run north-west, north-east, south-east, south-west.
            val local = listOf(
                -halfW to halfL,
                halfW to halfL,
                halfW to -halfL,
                -halfW to -halfL,
            )
            return local.map { (x, y) ->
                val east = x * cos(rad) + y * sin(rad)
                // The rotation is clockwise seen from above: with rotation 90 the northward offset
                // (0, 1) becomes east = 1, north = 0.
                val north = -x * sin(rad) + y * cos(rad)
                // For example, a 10 m long object has a half-length of 5 m, which adds 5 / 111,320
                // ≈ 0.0000449 degrees of latitude.
                LatLon(
                    lat = latitude + north / metersPerDegLat,
                    lon = longitude + east / metersPerDegLon,
                )
            }
        }
}
