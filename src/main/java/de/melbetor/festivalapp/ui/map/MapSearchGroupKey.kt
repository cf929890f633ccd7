package de.melbetor.festivalapp.ui.map

import de.melbetor.festivalapp.data.model.PlaceCategoryGroup

/** Liefert den Listenschlüssel für den Eintrag am Index. */
class MapSearchGroupKey(
    private val key: (PlaceCategoryGroup) -> Any,
    private val items: List<PlaceCategoryGroup>,
) : (Int) -> Any {
    /**
     * Index must be valid for items; returned keys must be unique within the list.
     */
    override fun invoke(index: Int) = key(items[index])
}
