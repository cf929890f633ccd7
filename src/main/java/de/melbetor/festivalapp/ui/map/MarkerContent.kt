package de.melbetor.festivalapp.ui.map

import de.melbetor.festivalapp.data.model.MapPoint
import de.melbetor.festivalapp.data.model.ResolvedPlace

/** Marker-backed map content: the point, its name, and the resolved
 *  content to display. */
private class MarkerContent(
    val point: MapPoint,
    val name: String,
    val display: ResolvedPlace,
)
