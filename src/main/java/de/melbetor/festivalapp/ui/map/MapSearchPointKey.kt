package de.melbetor.festivalapp.ui.map

import de.melbetor.festivalapp.data.model.MapPoint

/** Liefert den Listenschlüssel für den Eintrag am Index. */
class MapSearchPointKey(
    private val key: (MapPoint) -> Any,
    private val items: List<MapPoint>,
) : (Int) -> Any {
    /**
     * Index must be valid for items; returned keys must be unique within the list.
     */
    override fun invoke(index: Int) = key(items[index])
}
