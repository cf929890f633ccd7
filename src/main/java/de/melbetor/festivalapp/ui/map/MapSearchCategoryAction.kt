package de.melbetor.festivalapp.ui.map

import de.melbetor.festivalapp.data.model.PlaceCategory

/** Callback für eine Kategorie-Auswahl in der Suche. */
internal class MapSearchCategoryAction(
    private val onCategory: (PlaceCategory) -> Unit,
    private val category: PlaceCategory,
) : () -> Unit {
    /**
     * Forwards the category bound at construction to the callback, with no arguments needed.
     */
    override fun invoke() {
        onCategory(category)
    }
}
