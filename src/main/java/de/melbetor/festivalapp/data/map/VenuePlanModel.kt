package de.melbetor.festivalapp.data.map

import kotlin.math.hypot
import kotlin.math.min

/**
 * Venue plan model helpers: placing the labels of a plan ([PlanLabel], world frame) along
 * polylines.
 */

/** Point at arc fraction [t] (clamped to 0..1) along [line]: returns
 *  [segment index, x, y], or null for fewer than two points or a line of
 *  zero length. */
fun pointAtT(line: DoubleArray, t: Double): DoubleArray? {
    /**
     * Points are counted by integer division, so a trailing odd value is ignored.
     */
    val n = line.size / 2
    if (n < 2) return null
    val segCount = n - 1
    val segLen = DoubleArray(segCount)
    var frac = 0.0
    var total = 0.0
    for (s in 0 until segCount) {
        val j = s * 2
        segLen[s] = hypot(line[j + 2] - line[j], line[j + 3] - line[j + 1])
        total += segLen[s]
    }
    /**
     * Guards the division below when every point coincides.
     */
    if (total <= 0.0) return null
    /**
     * Example: segments of length 3 and 4 with t = 0.5 give remaining 3.5; segment 0 leaves 0.5,
     * so frac is 0.125 on segment 1.
     */
    var remaining = t.coerceIn(0.0, 1.0) * total
    var s = 0
    while (s < segCount) {
        val len = segLen[s]
        // The last segment always takes the point, even when rounding leaves remaining slightly
        // above its length.
        if (remaining <= len || s == n - 2) {
            // A zero-length segment keeps frac at 0.0, its start point.
            if (len > 0.0) {
                frac = min(remaining / len, 1.0)
            }
            val j = s * 2
            val x0 = line[j]
            val y0 = line[j + 1]
            return doubleArrayOf(s.toDouble(), x0 + (line[j + 2] - x0) * frac, y0 + (line[j + 3] - y0) * frac)
        }
        remaining -= len
        s++
    }
    /**
     * Not reached: the last segment always returns.
     */
    return null
}

/** Arc fraction (0..1) of the midpoint of the longest stretch of [line]
 *  whose arc length stays within 1.22 times its chord; 0.5 if there is
 *  none or the line is degenerate. */
internal fun straightestT(line: DoubleArray): Double {
    val n = line.size / 2
    if (n < 2) return 0.5
    // Cumulative arc length up to each vertex.
    val cum = DoubleArray(n)
    for (k in 1 until n) {
        val j = k * 2
        cum[k] = cum[k - 1] + hypot(line[j] - line[j - 2], line[j + 1] - line[j - 1])
    }
    val total = cum[n - 1]
    if (total <= 0.0) return 0.5
    var bestChord = -1.0
    var bestMid = 0.0
    for (a in 0 until n - 1) {
        for (b in a + 1 until n) {
            val jb = b * 2
            val ja = a * 2
            val chord = hypot(line[jb] - line[ja], line[jb + 1] - line[ja + 1])
            // Arc is never shorter than chord: a quarter circle (ratio about 1.11) passes, a half
            // circle (about 1.57) fails. Once a stretch from a fails, longer ones from a are not
            // tried.
            if (cum[b] - cum[a] > 1.22 * chord) break
            // Strict comparison: among equal chords the first one found wins.
            if (chord > bestChord) {
                bestChord = chord
                // Midpoint measured in arc length, not along the chord.
                bestMid = (cum[a] + cum[b]) / 2.0
            }
        }
    }
    if (bestChord < 0.0) return 0.5
    return bestMid / total
}
