package de.melbetor.festivalapp.ui.map

import de.melbetor.festivalapp.data.model.MapArea

/** Liefert den Inhaltstyp für den Eintrag am Index. */
class MapSearchAreaType(
    private val contentType: (MapArea) -> Any?,
    private val items: List<MapArea>,
) : (Int) -> Any? {
    /**
     * Index must be valid for items; the lookup's result, null included, is returned unchanged.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
