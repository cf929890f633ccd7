package de.melbetor.festivalapp.ui.map

import de.melbetor.festivalapp.data.model.MapArea

/** Liefert den Listenschlüssel für den Eintrag am Index. */
class MapSearchAreaKey(
    private val key: (MapArea) -> Any,
    private val items: List<MapArea>,
) : (Int) -> Any {
    /**
     * Index must be valid for items; returned keys must be unique within the list.
     */
    override fun invoke(index: Int) = key(items[index])
}
