package de.melbetor.festivalapp.ui.map.vector

import de.melbetor.festivalapp.data.map.PlanLabel
import de.melbetor.festivalapp.data.map.VenueProjector
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.hypot

private const val MAX_LABEL_WIDTH = 400.0

/** Fill draw order (early = further back). */
val AREA_ORDER = listOf("field", "farmyard", "grass", "wood", "park", "pitch", "parking", "pedestrian_area", "water", "building")

/** Road draw order: least important first so major roads end up on top. */
val ROAD_ORDER = listOf("road_service", "road_minor", "road_mid", "road_major")

/**
 * Minimum zoom at which an area class is drawn. Water always draws.
 */
val AREA_MIN_ZOOM = mapOf(
    "building" to 15.2,
    "parking" to 14.5,
    "pedestrian_area" to 14.5,
    "pitch" to 13.5,
    "farmyard" to 14.0,
    "park" to 12.0,
    "field" to 12.0,
    "grass" to 12.0,
    "wood" to 12.0,
    "water" to 0.0,
)

/** Line width per line kind at integer zoom 12..19, interpolated between entries ([widthFor]). */
private val LINE_WIDTHS: Map<String, DoubleArray> = mapOf(
    "road_major" to doubleArrayOf(1.6, 2.0, 2.6, 3.4, 4.6, 7.0, 11.0, 17.0),
    "road_mid" to doubleArrayOf(1.0, 1.4, 1.8, 2.6, 3.6, 5.6, 9.0, 14.0),
    "road_minor" to doubleArrayOf(0.0, 0.6, 1.0, 1.8, 2.8, 4.4, 7.0, 11.0),
    "road_service" to doubleArrayOf(0.0, 0.0, 0.0, 1.0, 1.8, 2.8, 4.4, 7.0),
    "track" to doubleArrayOf(0.0, 0.0, 0.0, 0.8, 1.4, 2.2, 3.4, 5.0),
    "path" to doubleArrayOf(0.0, 0.0, 0.0, 0.7, 1.2, 1.9, 3.0, 4.6),
    "waterway" to doubleArrayOf(0.8, 1.0, 1.4, 2.0, 2.8, 4.0, 6.0, 9.0),
    "rail" to doubleArrayOf(0.0, 0.8, 1.0, 1.3, 1.6, 2.2, 3.0, 4.0),
    "barrier" to doubleArrayOf(0.0, 0.0, 0.0, 0.0, 0.0, 0.8, 1.1, 1.5),
)

/**
 * Zoom-interpolated line width, or 0 for an unknown kind or while the line class stays hidden at that zoom.
 * The zoom is clamped to 12..19.
 */
fun widthFor(kind: String, zoom: Double): Double {
    val table = LINE_WIDTHS[kind] ?: return 0.0
    val z = zoom.coerceIn(12.0, 19.0)
    // Capping the index at 6 keeps [i + 1] inside the 8-entry table, so at zoom 19 i is 6 and t is
    // 1, giving the last entry. For example, zoom 14.5 on road_major gives i = 2 and t = 0.5, so
    // the width is 2.6 + 0.8 × 0.5 = 3.0.
    val i = minOf(6, z.toInt() - 12)
    val t = z - (12 + i)
    return table[i] + (table[i + 1] - table[i]) * t
}

/**
 * Places [label] at its anchor point's screen position with a baseline angle following the on-screen
 * direction of its line, kept upright. Writes `[x, y, angle]` into [out], or returns false when the anchor
 * is off screen or behind the camera, the line cannot be walked far enough in both directions, or the span
 * won't fit the rendered line.
 */
fun placeAtLineAnchor(
    label: PlanLabel,
    projector: VenueProjector,
    width: Float,
    height: Float,
    textWidth: Double,
    out: DoubleArray,
): Boolean {
    // A label without a line, or with a negative anchor segment, has nothing to follow, so it is
    // never placed.
    val line = label.line ?: return false
    val seg = label.anchorSegment
    if (seg < 0) return false
    val px = projector.planeX(label.anchorPointX, label.anchorPointY)
    val pz = projector.planeY(label.anchorPointX, label.anchorPointY)
    // This is the distance along the view axis. Below the near plane the anchor is behind the
    // camera and the perspective divide has no meaning.
    val dAnchor = projector.focal - projector.sinPitch * pz
    if (dAnchor < projector.near) return false
    val f = projector.focal / dAnchor
    val sx = projector.halfWidth + px * f
    val sy = projector.halfHeight + pz * projector.cosPitch * f
    // The margins let a label whose anchor sits just past an edge still draw partly on screen: one
    // text width sideways, 20 points vertically.
    if (
        sx <= -textWidth || sy <= -20.0 ||
        sx >= width + textWidth || sy >= height + 20f
    ) return false
    // Each direction covers half the text plus 6 points of padding. An 80-point text walks 46
    // points each way, so the check below needs the ends at least 92 / 1.22 ≈ 75.4 points apart.
    val half = 6.0 + textWidth / 2.0
    if (!walkFromAnchor(line, seg, sx, sy, half, +1, projector, out)) return false
    val ax = out[0]
    val ay = out[1]
    // The second walk overwrites out, so the forward end is copied first.
    if (!walkFromAnchor(line, seg, sx, sy, half, -1, projector, out)) return false
    val bx = out[0]
    val by = out[1]
    // The walked span must roughly fit the rendered line — a bend within it means label and
    // line diverge, so that baseline is not worth drawing.
    if (half * 2 > hypot(bx - ax, by - ay) * 1.22) return false
    // The angle runs from the backward end to the forward end and is folded into -π/2..π/2 so the
    // text never reads upside down.
    var angle = atan2(ay - by, ax - bx)
    if (angle > PI / 2) angle -= PI
    if (angle < -PI / 2) angle += PI
    // The walk results are no longer needed, so out now carries the anchor itself as the label
    // position.
    out[0] = sx
    out[1] = sy
    out[2] = angle
    return true
}

/**
 * Walks the projected screen polyline from the anchor until a cumulative on-screen distance of [need]
 * points is covered, interpolating into the next segment; writes the reached point into [out]. Returns
 * false when a segment end is behind the camera or the line runs out of segments.
 */
private fun walkFromAnchor(
    line: DoubleArray,
    segIndex: Int,
    atX: Double,
    atY: Double,
    need: Double,
    dir: Int,
    projector: VenueProjector,
    out: DoubleArray,
): Boolean {
    // The line holds interleaved x, y pairs, so n is the point count.
    val n = line.size / 2
    // The anchor lies on the segment from point segIndex to segIndex + 1. Walking forward starts
    // at its end point; walking backward starts at its start point.
    var i = segIndex + if (dir > 0) 1 else 0
    var prevX = atX
    var prevY = atY
    var walked = 0.0
    while (i in 0 until n) {
        val epx = line[i * 2]
        val epz = line[i * 2 + 1]
        val qx = projector.planeX(epx, epz)
        val qz = projector.planeY(epx, epz)
        val dq = projector.focal - projector.sinPitch * qz
        if (dq < projector.near) return false
        val g = projector.focal / dq
        val tx = projector.halfWidth + qx * g
        val ty = projector.halfHeight + qz * projector.cosPitch * g
        val sdx = tx - prevX
        val sdy = ty - prevY
        val sseg = hypot(sdx, sdy)
        if (walked + sseg >= need) {
            // This guards the division for a zero-length screen step.
            val t = if (sseg > 0) (need - walked) / sseg else 0.0
            out[0] = prevX + sdx * t
            out[1] = prevY + sdy * t
            return true
        }
        walked += sseg
        prevX = tx
        prevY = ty
        i += dir
    }
    return false
}

/** Label kinds in draw order. */
val LABEL_ORDER = listOf("place", "water", "green", "waterway", "road")

/** Per-kind label styles. */
val LABEL_STYLES = mapOf(
    "place" to LabelStyle(15f, true, false, false),
    "water" to LabelStyle(12f, true, false, true),
    "waterway" to LabelStyle(11f, false, false, true),
    "green" to LabelStyle(11f, false, false, false),
    "road" to LabelStyle(10.5f, true, true, false),
)
