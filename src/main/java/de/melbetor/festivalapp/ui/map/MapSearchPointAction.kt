package de.melbetor.festivalapp.ui.map

import de.melbetor.festivalapp.data.model.MapPoint

/** Callback für eine Punktauswahl in der Suche. */
internal class MapSearchPointAction(
    private val onPoint: (MapPoint) -> Unit,
    private val point: MapPoint,
) : () -> Unit {
    /**
     * Forwards the point bound at construction, so each row targets its own point.
     */
    override fun invoke() {
        onPoint(point)
    }
}
