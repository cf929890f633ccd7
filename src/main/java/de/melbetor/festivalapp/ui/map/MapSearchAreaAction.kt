package de.melbetor.festivalapp.ui.map

import de.melbetor.festivalapp.data.model.MapArea

/** Callback für eine Flächenauswahl in der Suche. */
internal class MapSearchAreaAction(
    private val onArea: (MapArea) -> Unit,
    private val area: MapArea,
) : () -> Unit {
    /**
     * Forwards the area bound at construction, so each row targets its own area.
     */
    override fun invoke() {
        onArea(area)
    }
}
