package de.melbetor.festivalapp.data.map

import java.util.Locale

class PlanLabel(
    val text: String,
    val kind: String,
    val minZoom: Double,
    val maxZoom: Double,
    val line: DoubleArray?,
    val point: DoubleArray?,
    val anchorT: Double,
    val minX: Double,
    val minY: Double,
    val maxX: Double,
    val maxY: Double,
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
