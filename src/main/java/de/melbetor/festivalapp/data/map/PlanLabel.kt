package de.melbetor.festivalapp.data.map

import java.util.Locale

/** A plan label: text anchored by a polyline and/or a point, with the
 *  zoom range it shows in. */
class PlanLabel(
    val text: String,
    val kind: String,
    val minZoom: Double,
    val maxZoom: Double,
    /** Anchor polyline (world frame), if any. */
    val line: DoubleArray?,
    /** Anchor point (world frame), if any. */
    val point: DoubleArray?,
    /** Anchor fraction (0..1) along [line]: the pinned `la` value if given,
     *  else the straightest stretch of the line, else 0. */
    val anchorT: Double,
    /** World-frame bbox of all geometry, precomputed once per label. */
    val minX: Double,
    val minY: Double,
    val maxX: Double,
    val maxY: Double,
    /** The anchor point on [line] at [anchorT]: its segment index (-1 when
     *  there is none) and world-frame position. */
    val anchorSegment: Int = -1,
    val anchorPointX: Double = 0.0,
    val anchorPointY: Double = 0.0
) {
    /**
     * Uppercased once, with Locale.ROOT so the device locale (e.g. Turkish dotted i) never changes
     * the result.
     */
    val upperText: String = text.uppercase(Locale.ROOT)
}
