package de.melbetor.festivalapp.ui.map

import de.melbetor.festivalapp.data.model.PlaceCategoryGroup

/** Liefert den Inhaltstyp für den Eintrag am Index. */
class MapSearchGroupType(
    private val contentType: (PlaceCategoryGroup) -> Any?,
    private val items: List<PlaceCategoryGroup>,
) : (Int) -> Any? {
    /**
     * Index must be valid for items; the lookup's result, null included, is returned unchanged.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
