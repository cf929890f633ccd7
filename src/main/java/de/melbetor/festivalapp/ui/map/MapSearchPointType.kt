package de.melbetor.festivalapp.ui.map

import de.melbetor.festivalapp.data.model.MapPoint

/** Liefert den Inhaltstyp für den Eintrag am Index. */
class MapSearchPointType(
    private val contentType: (MapPoint) -> Any?,
    private val items: List<MapPoint>,
) : (Int) -> Any? {
    /**
     * Index must be valid for items; the lookup's result, null included, is returned unchanged.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
