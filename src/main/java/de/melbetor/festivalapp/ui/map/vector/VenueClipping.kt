/*
 * Each x,y pair in pts is rotated by the world angle about the projector centre. In flat
 * projections the rotated point only gets the half-size offset. Otherwise the rotated coordinates
 * are cached in scratch first, and clipping runs only when a vertex lies beyond planeLimit.
 */
package de.melbetor.festivalapp.ui.map.vector

import android.graphics.Path
import de.melbetor.festivalapp.data.map.VenueProjector

/**
 * Traces a projected ring into [path], clipping it against the near plane
 * (`depth = planeLimit`) in non-flat projections. A polygon straddling the
 * plane is Sutherland–Hodgman-clipped; a line can't be clipped this way
 * (it would fill a ring with a chord it never had), so each segment is
 * clipped independently, breaking the path where one leaves the visible
 * side.
 */
fun traceClipped(pts: DoubleArray, path: Path, close: Boolean, projector: VenueProjector, scratch: ClipScratch) {
    val n = pts.size / 2
    // A lone point draws nothing; a trailing odd value in pts is dropped by the integer division.
    if (n < 2) return
    val cx = projector.centerX
    val cy = projector.centerY
    val worldCos = projector.worldCos
    val worldSin = projector.worldSin
    val hw = projector.halfWidth
    val hh = projector.halfHeight
    if (projector.isFlat) {
        for (k in 0 until n) {
            val dx = pts[2 * k] - cx
            val dz = pts[2 * k + 1] - cy
            val sx = (hw + dx * worldCos - dz * worldSin).toFloat()
            val sy = (hh + dx * worldSin + dz * worldCos).toFloat()
            if (k == 0) path.moveTo(sx, sy) else path.lineTo(sx, sy)
        }
        if (close) path.close()
        return
    }
    val limit = projector.planeLimit
    val focal = projector.focal
    val sinPitch = projector.sinPitch
    val cosPitch = projector.cosPitch
    // Depth on the rotated plane, stored so screen positions never
    // re-rotate per vertex.
    scratch.ensure(n)
    // This becomes true whenever any vertex lies beyond the limit, including when all of them do.
    var straddles = false
    for (k in 0 until n) {
        val dx = pts[2 * k] - cx
        val dz = pts[2 * k + 1] - cy
        val depth = dx * worldSin + dz * worldCos
        scratch.planeX[k] = dx * worldCos - dz * worldSin
        scratch.planeY[k] = depth
        if (depth > limit) straddles = true
    }
    if (!straddles) {
        for (k in 0 until n) {
            val depth = scratch.planeY[k]
            // Worked example: focal 1000, depth 200 and sinPitch 0.5 give sc = 1000 / 900, about
            // 1.11, so the vertex is drawn about 11% farther from the centre.
            val sc = focal / (focal - depth * sinPitch)
            val sx = (scratch.planeX[k] * sc + hw).toFloat()
            val sy = (depth * cosPitch * sc + hh).toFloat()
            if (k == 0) path.moveTo(sx, sy) else path.lineTo(sx, sy)
        }
        if (close) path.close()
        return
    }
    // Each edge emits its start vertex if visible, plus the crossing point if its ends differ,
    // giving at most 2n points. If every vertex is beyond the limit, m stays 0 and nothing is
    // drawn.
    if (close) {
        var m = 0
        for (k in 0 until n) {
            val k2 = (k + 1) % n
            val ax = scratch.planeX[k]
            val ay = scratch.planeY[k]
            val bx = scratch.planeX[k2]
            val by = scratch.planeY[k2]
            val ain = ay <= limit
            val bin = by <= limit
            if (ain) {
                scratch.cutX[m] = ax
                scratch.cutY[m] = ay
                m++
            }
            if (ain != bin) {
                // The ends differ in visibility here, so ay differs from by. Example: ay 0, by 20,
                // limit 10 gives t 0.5, a crossing halfway along the edge.
                val t = (limit - ay) / (by - ay)
                scratch.cutX[m] = ax + t * (bx - ax)
                scratch.cutY[m] = limit
                m++
            }
        }
        for (k in 0 until m) {
            val sx = projector.screenX(scratch.cutX[k], scratch.cutY[k]).toFloat()
            val sy = projector.screenY(scratch.cutY[k]).toFloat()
            if (k == 0) path.moveTo(sx, sy) else path.lineTo(sx, sy)
        }
        if (m > 0) path.close()
        return
    }
    // Stays true while the last segment ended on the visible side, so the next segment continues
    // the same subpath instead of calling moveTo.
    var midRun = false
    for (k in 0 until n - 1) {
        val ax = scratch.planeX[k]
        val ay = scratch.planeY[k]
        var bx = scratch.planeX[k + 1]
        var by = scratch.planeY[k + 1]
        val ain = ay <= limit
        val bin = by <= limit
        if (!ain && !bin) {
            midRun = false
            continue
        }
        var x0 = ax
        var y0 = ay
        // A segment entering from beyond the plane starts at its crossing point instead.
        if (!ain) {
            val t = (limit - ay) / (by - ay)
            x0 = ax + t * (bx - ax)
            y0 = limit
        }
        if (!bin) {
            // by is read here before being overwritten with limit, so t uses the original
            // endpoint.
            val t = (limit - ay) / (by - ay)
            bx = ax + t * (bx - ax)
            by = limit
        }
        if (!midRun) {
            path.moveTo(projector.screenX(x0, y0).toFloat(), projector.screenY(y0).toFloat())
        }
        path.lineTo(projector.screenX(bx, by).toFloat(), projector.screenY(by).toFloat())
        // A clipped endpoint breaks the run, so the next visible segment begins with a new moveTo.
        midRun = bin
    }
}
